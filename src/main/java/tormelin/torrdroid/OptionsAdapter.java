/*
 * Drives a feedback form of five fixed topics, each a checkbox with a details field. Checking a
 * topic reveals its field and records it in selectedValues, and unchecking hides the field and
 * removes the entry. selectedValues holds the answers and also decides how each row is restored
 * when rebound.
 */
package tormelin.torrdroid;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

public final class OptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Keys are option labels and values are the typed details; a key being present means that
	 * option is checked.
	 */
	public final Bundle selectedValues = new Bundle();
	public final String[] options;
	public InputFilter[] inputFilters;

	@Override
	public int getItemCount() {
		return options.length;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedback_form_option, parent, false);
		return new OptionViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		OptionViewHolder optionViewHolder = (OptionViewHolder) holder;
		final String item = options[position];
		optionViewHolder.option.setText(item);
		// The tag lets the listener find this row's details field from the checkbox alone.
		optionViewHolder.option.setTag(optionViewHolder.details);
		// Cleared before setChecked, so restoring state on a recycled row doesn't fire the
		// previous listener and change selectedValues.
		optionViewHolder.option.setOnCheckedChangeListener(null);
		optionViewHolder.option.setChecked(selectedValues.containsKey(item));
		optionViewHolder.details.setVisibility(selectedValues.containsKey(item) ? View.VISIBLE : View.GONE);
		optionViewHolder.option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				final EditText details = (EditText) compoundButton.getTag();
				if (checked) {
					details.setVisibility(View.VISIBLE);
					details.requestFocus();
					// Stores the field's current text at once, so a checked option with empty
					// details is still recorded.
					selectedValues.putString(options[position], details.getText().toString());
					// scroll to the checked option after a short delay
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable() {
                        public void run() {
							// Reaches the list as the details field's grandparent, so the field
							// must sit directly inside the row's root view.
							RecyclerView parent = (RecyclerView) details.getParent().getParent();
							parent.smoothScrollToPosition(position);
                        }
                    }, 500);
				} else {
					details.setVisibility(View.GONE);
					selectedValues.remove(options[position]);
				}
			}
		});
		optionViewHolder.details.setFilters(inputFilters);
		// A missing key yields null, which clears any text left over from a recycled row.
		optionViewHolder.details.setText(selectedValues.getString(item));
		
		// A holder gets its watcher only once and later binds reuse it, so it reads the current
		// position from the holder rather than from this bind.
		if (optionViewHolder.watcher == null) {
            optionViewHolder.watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Text typed while the option is unchecked is not stored.
                    if (selectedValues.containsKey(options[holder.getAdapterPosition()]))
                        selectedValues.putString(options[holder.getAdapterPosition()], s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            optionViewHolder.details.addTextChangedListener(optionViewHolder.watcher);
        }
	}

	public OptionsAdapter(Context context) {
		options = new String[] {
			context.getString(R.string.search),
			context.getString(R.string.download),
			context.getString(R.string.usability),
			context.getString(R.string.looks),
			context.getString(R.string.other),
		};
		// Limits each details entry to 100 characters.
		inputFilters = new InputFilter[] {new InputFilter.LengthFilter(100)};
	}
	
	public static final class OptionViewHolder extends RecyclerView.ViewHolder {
		public EditText details;
		public TextWatcher watcher;
		public CheckBox option;

		public OptionViewHolder(View itemView) {
			super(itemView);
			details = (EditText) itemView.findViewById(R.id.details);
			option = (CheckBox) itemView.findViewById(R.id.option);
		}
	}
}
