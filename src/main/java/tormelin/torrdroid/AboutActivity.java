/*
 * Shows the about screen: a two-level list of translators grouped by language, a privacy policy
 * link, a follow link and a consent control that appears only for some ad mediation settings. The
 * outer list has one row per language, and each row binds its own inner list of translator names.
 * The consent helper is picked from the "mediation" config value and decides whether the consent
 * control is shown.
 */
package tormelin.torrdroid;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;
import config.AppComponent;

public class AboutActivity extends BaseActivity {

	public static final int DEFAULT_INDEX = 0;

	/**
	 * Outer list adapter. Row positions, entries of languageNames and keys of
	 * translatorsByLanguage all share the same index, so a new language needs an entry in both at
	 * the same position.
	 */
	public final class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public String[] languageNames;
		/**
		 * Keyed by row position: 0 holds the Spanish names and 1 the Portuguese ones, matching the
		 * order of languageNames.
		 */
		public SparseArray<String[]> translatorsByLanguage;

		public LanguageAdapter() {
			languageNames = new String[] {"Espa\u00f1ol", "Portugu\u00eas"};
			translatorsByLanguage = new SparseArray<>();

			// translators of each language, keyed by list position
			String[] translatorsEs = getResources().getStringArray(
					R.array.es);
			String[] translatorsPt = getResources().getStringArray(
					R.array.pt);
			translatorsByLanguage.put(0, translatorsEs);
			translatorsByLanguage.put(1, translatorsPt);
		}

		@Override
		public final int getItemCount() {
			return languageNames.length;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View viewItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.translators, parent, false);
			return new LanguageViewHolder(viewItem);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			LanguageViewHolder languageViewHolder = (LanguageViewHolder) holder;
			languageViewHolder.languageView.setText(languageNames[position]);

			languageViewHolder.translatorList.setLayoutManager(new LinearLayoutManager(AboutActivity.this));
			// Each bind builds a new inner layout manager and adapter, so a recycled row never
			// keeps the previous language's names. A position with no entry gives a null array,
			// and the inner adapter then fails when it counts its items.
			languageViewHolder.translatorList.setAdapter(new TranslatorAdapter(translatorsByLanguage.get(position)));
		}

		public final class LanguageViewHolder extends RecyclerView.ViewHolder {

			public TextView languageView;
			public RecyclerView translatorList;

			public LanguageViewHolder(View itemView) {
				super(itemView);
				languageView = (TextView) itemView.findViewById(R.id.language);
				translatorList = (RecyclerView) itemView.findViewById(R.id.translators);
			}
		}
	}

	/**
	 * Inner list adapter holding one language's translator names; the item count is the array
	 * length, so the array must not be null.
	 */
	public final class TranslatorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		public final String[] items;

		public TranslatorAdapter(String[] items) {
			this.items = items;
		}

		@Override
		public final int getItemCount() {
			return items.length;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_only, parent, false);
			return new TranslatorViewHolder(view);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			TranslatorViewHolder itemHolder = (TranslatorViewHolder) holder;
			itemHolder.messageView.setText(items[position]);
		}

		public final class TranslatorViewHolder extends RecyclerView.ViewHolder {

			public final TextView messageView;

			public TranslatorViewHolder(View itemView) {
				super(itemView);
				messageView = (TextView) itemView.findViewById(R.id.message);
			}
		}
	}


	@Override
	public final void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		RecyclerView translationList = (RecyclerView) findViewById(R.id.translation_list);
		// The adapters are attached only when the layout shows the list, so a layout that hides it
		// skips reading the translator arrays.
		if (translationList.getVisibility() == View.VISIBLE) {
			translationList.setLayoutManager(new LinearLayoutManager(this));
			translationList.setAdapter(new LanguageAdapter());
		}

		// Privacy Policy link
		TextView privacyPolicy = (TextView) findViewById(R.id.privacy_policy);
		privacyPolicy.setOnClickListener(new ActionClickListener(this, 0));

		// GDPR consent control
		View gdprConsent = findViewById(R.id.gdpr_consent);
		GdprHelper gdprHelper = null;
		// Mediation value 3 or 5 picks one of two consent helpers; any other value leaves the
		// helper null and the consent control keeps its visibility from the layout.
		switch (AppComponent.instance.config.getInt("mediation")) {
		case 3:
			gdprHelper = new AppodealConsent(this, null);
			break;
		case 5:
			gdprHelper = new AdColonyConsent(this, null);
			break;
		}
		// The control is made visible and clickable only when the chosen helper reports that
		// consent rules apply.
		if (gdprHelper != null && gdprHelper.isGdprApplicable()) {
			gdprConsent.setVisibility(View.VISIBLE);
			gdprConsent.setOnClickListener(new FolderClickListener(gdprHelper));
		}

		// Follow link
		TextView followFb = (TextView) findViewById(R.id.follow);
		followFb.setOnClickListener(new FacebookClickListener(this));
	}

}
