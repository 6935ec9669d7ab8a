/*
 * Shows saved searches as cards in a RecyclerView, with one placeholder row when the list is
 * empty. Each SearchCardHolder binds one ListItem and switches between a display mode and an edit
 * form. On Done it writes the fields to TorrentStore and adds or removes the search in the running
 * SearchService. Selection is kept as adapter positions in selectedPositions, toggled by long
 * click or by a click while the host's action mode is open. Partial changes enter through
 * updateItem as a Bundle payload, go to handlePayload, and fall back to a full bind. Cards cast
 * their listener to HistoryFragment.
 */
package tormelin.torrdroid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

public final class SearchHistoryAdapter extends RecyclerView.Adapter {

  /**
   * Common base for both row kinds: bind ignores its item and handlePayload declines every
   * payload, so a holder that overrides neither is only redrawn by a full bind.
   */
  public static class ItemHolder extends RecyclerView.ViewHolder
  {
    public ItemHolder(@NonNull View itemView)
    {
      super(itemView);
    }

    public void bind(ListItem item) {}
    public boolean handlePayload(Object payload)
    {
      return false;
    }
  }

  /**
   * Placeholder row for an empty list: it reveals the layout's empty view once at creation, and
   * the inherited no-op bind ignores the null item it receives.
   */
  public static final class EmptyHolder extends ItemHolder {
    public EmptyHolder(View itemView) {
      super(itemView);
      TextView empty = itemView.findViewById(android.R.id.empty);
      empty.setVisibility(View.VISIBLE);
    }
  }

  /**
   * DiffUtil callback over two item lists: rows match by id alone, and a matched pair counts as
   * unchanged only if every field compared below is equal.
   */
  public static final class SearchDiffCallback extends DiffUtil.Callback {
    public List<ListItem> oldItems, newItems;

    public SearchDiffCallback(ArrayList<ListItem> oldItems, ArrayList<ListItem> newItems) {
      this.oldItems = oldItems;
      this.newItems = newItems;
    }

    @Override public boolean areContentsTheSame(int oldPosition, int newPosition) {
      final ListItem oldItem = oldItems.get(oldPosition);
      final ListItem newItem = newItems.get(newPosition);

      // keyword and status are compared with equals called on the old item, so they must not be
      // null there; extra goes through Objects.equals, which accepts null on either side.
      return  oldItem.active == newItem.active
          && oldItem.autoDownload == newItem.autoDownload
          && oldItem.attemptCount == newItem.attemptCount
          && oldItem.fileType == newItem.fileType
          && oldItem.searchCount == newItem.searchCount
          && oldItem.keyword.equals(newItem.keyword)
          && oldItem.status.equals(newItem.status)
          && oldItem.downLimit == newItem.downLimit
          && oldItem.searchState == newItem.searchState
          && oldItem.updateTime == newItem.updateTime
          && Objects.equals(oldItem.extra, newItem.extra);
    }

    @Override public boolean areItemsTheSame(int oldPosition, int newPosition) {
      final ListItem oldItem = oldItems.get(oldPosition);
      final ListItem newItem = newItems.get(newPosition);

      // Matching by id alone lets DiffUtil treat an edited search as the same row and then ask
      // areContentsTheSame whether it must be redrawn.
      return oldItem.id == newItem.id;
    }

    @Override
    public int getNewListSize()
    {
      return newItems.size();
    }

    @Override
    public int getOldListSize()
    {
      return oldItems.size();
    }
  }
  public final Activity activity;
  public final SearchCardHolder.Listener callbacks;
  /**
   * Pixel paddings in left, top, right, bottom order, built from 16dp sides and 8dp top and
   * bottom; SpinnerAdapter's dropdown rows use entries 0, 1 and 3 and keep their own right
   * padding.
   */
  public final int[] padding;
  /**
   * Set when the adapter is attached; toggleSelection looks up visible holders through it, so it
   * must not run before attachment.
   */
  public RecyclerView recyclerView;
  /**
   * Status labels read once here and put into the status line of running and queued cards.
   */
  public final String statusQueued;
  public final String statusSearching;
  /**
   * Adapter positions, not item ids, of the selected cards; the sorted set makes clearSelection
   * notify them in ascending order.
   */
  public final TreeSet<Integer> selectedPositions = new TreeSet<>();

  /**
   * List of all searches
   */
  public final ArrayList<ListItem> items = new ArrayList<>();
  public SearchHistoryAdapter(AppCompatActivity activity, SearchCardHolder.Listener callbacks)
  {
    this.activity = activity;
    this.callbacks = callbacks;
    activity.getString(R.string.result_download_started);
    statusSearching = activity.getString(R.string.search_in_progress);
    statusQueued = activity.getString(R.string.queued);
    activity.getString(R.string.no_result_adult_content);
    int sidePadding = AppUtils.dpToPx(activity, 16.0f);
    int verticalPadding  = AppUtils.dpToPx(activity, 8.0f);
    padding = new int[] { sidePadding, verticalPadding , 0, verticalPadding};
  }

  @Override public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView)
  {
    this.recyclerView = recyclerView;
  }

  /**
   * An empty list still reports one row, the placeholder; getItemId and getItemViewType both give
   * -1 for it, and onCreateViewHolder turns that type into an EmptyHolder.
   */
  @Override public int getItemCount()
  {
    return items.isEmpty() ? 1 : items.size();
  }

  @Override public long getItemId(int position)
  {
    return items.isEmpty() ? -1L : items.get(position).id;
  }

  @Override public int getItemViewType(int position)
  {
    return items.isEmpty() ? -1 : 0;
  }

  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads)
  {
    ItemHolder itemHolder = (ItemHolder)holder;
    // If the last bundle is declined, the full bind rereads the item, so fields from earlier
    // bundles still appear, because updateItem has already written them into the item.
    // handlePayload also declines null, which likewise ends in a full bind.
    if (payloads.isEmpty()) {
      onBindViewHolder(holder, position);
    }
    else {
      // only the last payload is applied
      if (!itemHolder.handlePayload(payloads.get(payloads.size() - 1))) {
        // payload not handled, bind the whole item
        onBindViewHolder(holder, position);
      }
    }
  }

  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position)
  {
    ItemHolder itemHolder = (ItemHolder)holder;
    // Any position outside the list, such as row 0 of an empty list, binds null; only
    // EmptyHolder's bind can take that, since SearchCardHolder.bind reads the item.
    ListItem item = (position < items.size() && position >= 0) ? items.get(position) : null;
    itemHolder.bind(item);

    // show selection if position is in select ids
    final boolean selected = selectedPositions.contains(position);
    // Set on every bind because a recycled view keeps the selected state of the row it showed
    // before.
    itemHolder.itemView.setSelected(selected);
  }

  @NonNull @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
  {
    // Type -1 marks the placeholder row; any other type gets a search card.
    if(viewType != -1) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_history, parent, false);
      // The constructor stores only the listener, activity and adapter; every view field is filled
      // in below, and bind and setMode need them all before the first bind.
      SearchHistoryAdapter.SearchCardHolder item = new SearchHistoryAdapter.SearchCardHolder(view, callbacks, activity, this);

      item.titleInput = view.findViewById(R.id.title);
      item.updateTimeSpinner = view.findViewById(R.id.updateTime);
      item.fileTypeSpinner = view.findViewById(R.id.fileTypeSpinner);
      item.editButton = view.findViewById(R.id.editButton);
      item.deleteButton = view.findViewById(R.id.deleteButton);
      item.activeCheckBox = view.findViewById(R.id.isActive);
      item.sizeLimitInput = view.findViewById(R.id.sizeLimit);
      item.doneButton = view.findViewById(R.id.doneButton);
      item.cancelButton = view.findViewById(R.id.cancelButton);
      item.searchIconButton = view.findViewById(R.id.searchIcon);
      item.attemptsView = view.findViewById(R.id.attempts);
      item.statusView = view.findViewById(R.id.status);
      item.torrentList = view.findViewById(R.id.torrentList);
      item.progressBar = view.findViewById(R.id.searchInProgress);
      // Tints the spinning progress indicator white through its drawable's color filter.
      item.progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

      // Starts empty; the FetchListTask started in onTextChanged fills it with entries for the
      // title field's dropdown.
      item.suggestionAdapter = new ArrayAdapter<>(item.activity, android.R.layout.simple_list_item_1);
      item.titleInput.setAdapter(item.suggestionAdapter);
      // The holder itself hides the soft keyboard on focus loss and on an editor action.
      item.titleInput.setOnFocusChangeListener(item);
      item.titleInput.setOnEditorActionListener(item);

      // on long click listener
      item.itemView.setOnLongClickListener(item);
      // A plain click on the card body reaches the default branch of onClick, which toggles
      // selection only in action mode.
      item.itemView.setOnClickListener(item);

      // setup custom adapter with padding
      item.updateTimeSpinner.setAdapter(item.new SpinnerAdapter(item.activity, R.array.time_options, item.adapter.padding));
      item.fileTypeSpinner.setAdapter(item.new SpinnerAdapter(item.activity, R.array.file_type, item.adapter.padding));

      // setup button listeners
      item.editButton.setOnClickListener(item);
      item.cancelButton.setOnClickListener(item);
      item.doneButton.setOnClickListener(item);
      item.searchIconButton.setOnClickListener(item);
      item.deleteButton.setOnClickListener(item);

      return item;
    }
    return new EmptyHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_list_view, parent, false));
  }

  /**
   * Removes and returns the search at position; an emptied list shows the placeholder row.
   */
  public final ListItem delete(int position)
  {
    ListItem item = items.remove(position);
    // Example: deleting the only item leaves items empty, but getItemCount still returns 1, so the
    // row must be rebuilt as the placeholder with notifyDataSetChanged rather than reported as
    // removed.
    if (items.isEmpty()) {
      notifyDataSetChanged();
    } else {
      notifyItemRemoved(position);
    }
    return item;
  }

  public final void clearSelection()
  {
    if (selectedPositions.isEmpty()) {
      return; // nothing to do
    }
    // Each selected row is rebound with no payload before the set is cleared; the rebinds run on a
    // later layout pass, after the clear, so onBindViewHolder finds those positions unselected.
    for (int i : selectedPositions) {
      notifyItemRangeChanged(i, 1, null);
    }
    selectedPositions.clear();
  }

  /**
   * Flips one position in selectedPositions and sets the selected flag directly on its holder if
   * that row is on screen; rows off screen pick the state up in onBindViewHolder.
   */
  public final void toggleSelection(int position)
  {
    View view;
    if (!selectedPositions.contains(position)) {
      if (!selectedPositions.contains(position)) {
        selectedPositions.add(position);
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
          view = holder.itemView;
          view.setSelected(true);
        }
      }
    }
    else if (selectedPositions.remove(position)) {
      RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
      if (holder != null) {
        view = holder.itemView;
        view.setSelected(false);
      }
    }
  }

  /**
   * Finds the listed item with the same id and applies either a whole copy or the bundle's keys to
   * it, then notifies that one row with the bundle as payload. An unlisted id changes nothing.
   * Example: a bundle holding only found=4 sets searchCount to 4, and a running card's
   * handlePayload redraws just its status line.
   */
  public final void updateItem(ListItem item, Bundle bundle)
  {
    int id = item.id;

    // find the listed item with the same id
    ListItem current = null;
    for(ListItem i : items) {
      if(i.id == id) {
        current = i;
        break;
      }
    }

    // nothing to update if the item is not listed
    if(current != null) {
      int index = items.indexOf(current);
      // copy the whole item if there is no payload
      if (bundle == null || bundle.isEmpty()) {
        current.copyFrom(item);
      } else {
        // Keys map to fields by this table, not by name. "autoDownload" sets autoDownload, "count"
        // sets attemptCount, "status" sets searchState and "lastUpdated" sets status. Each value must
        // have the boxed type its cast expects. A null value for an Integer or Boolean key throws
        // on unboxing.
        for(String key: bundle.keySet()) {
          Object value = bundle.get(key);
          // Keys not named in this switch are skipped.
          switch (key) {
            case "keyword":
              current.keyword = (String) value;
              break;
            case "updateTimeOption":
              current.updateTime = (Integer) value;
              break;
            case "fileTypeOption":
              current.fileType = (Integer) value;
              break;
            case "sizeLImit":
              current.downLimit = (Integer) value;
              break;
            case "lastUpdated":
              current.status = (String) value;
              break;
            case "active":
              current.active = (Boolean) value;
              break;
            case "autoDownload":
              current.autoDownload = (Boolean) value;
              break;
            case "found":
              current.searchCount = (Integer) value;
              break;
            case "count":
              current.attemptCount = (Integer) value;
              break;
            case "status":
              current.searchState = (Integer) value;
              break;
            case "result":
              current.extra = value;
              break;
          }
        }
      }
      // A null or empty bundle ends in a full bind, since handlePayload declines both.
      notifyItemRangeChanged(index, 1, bundle);
    }


  }
  /**
   * One search card, acting as its own click, long-click, text, focus and editor-action listener,
   * with each button's action picked in onClick by view id. item stays null until the first bind,
   * and setMode reads item.extra, so bind assigns item before calling it.
   */
  public static final class SearchCardHolder extends ItemHolder implements
      View.OnClickListener, View.OnLongClickListener,
      TextWatcher, View.OnFocusChangeListener, TextView.OnEditorActionListener,
      SearchResultsAdapter.ResultViewHolder.ResultCallback
  {

    /**
     * Holds no methods; every use in this class casts it to HistoryFragment, so that is the type
     * it must have.
     */
    public interface Listener
    {
    }


    // search shown by this card
    public ListItem item;
    // activity  context
    public Activity activity;

    // adapter that owns this card
    public SearchHistoryAdapter adapter;
    public AutoCompleteTextView titleInput;
    public EditText sizeLimitInput;
    public Spinner updateTimeSpinner, fileTypeSpinner;
    public ImageButton editButton, deleteButton, doneButton, cancelButton, searchIconButton;
    public TextView statusView, attemptsView;
    public CheckBox activeCheckBox;
    public ListView torrentList;
    public ProgressBar progressBar;
    // keep a reference adapter for adding suggestion string
    public ArrayAdapter<CharSequence> suggestionAdapter;

    // listener for card actions
    public Listener listener;

    // constructor takes listener
    public SearchCardHolder(View itemView, Listener listener, Activity activity, SearchHistoryAdapter adapter)
    {
      super(itemView);
      this.listener = listener;
      this.activity = activity;
      this.adapter = adapter;
    }

    /**
     * Resets the card to display mode first, so a recycled holder left in the edit form is closed.
     * The title is set with the text watcher detached, so binding does not start a fetch. The
     * status area is chosen in order: a result list when extra is a Collection, running when
     * searchState is 1, queued when it is 2, a custom message when extra is a non-empty String,
     * and otherwise the default message with status.
     */
    @Override
    public void bind(ListItem item)
    {
      this.item = item;
      setMode(1);
      titleInput.removeTextChangedListener(this);
      titleInput.setText(this.item.keyword);
      titleInput.addTextChangedListener(this);

      // The stored option numbers are used directly as spinner positions, so they must lie within
      // the time_options and file_type arrays.
      updateTimeSpinner.setSelection(this.item.updateTime);
      fileTypeSpinner.setSelection(this.item.fileType);
      activeCheckBox.setChecked(this.item.active);
      sizeLimitInput.setText(String.valueOf(this.item.downLimit));

      attemptsView.setText(activity.getString(R.string.number_attempts,  this.item.attemptCount));
      // found results are shown as a list
      if(this.item.extra instanceof Collection) {
        // Each bind builds a new SearchResultsAdapter over the collection and passes this holder
        // as its result callback.
        @SuppressWarnings("unchecked")
        SearchResultsAdapter results = new SearchResultsAdapter((Collection) this.item.extra, activity, this.item, this);
        torrentList.setAdapter(results);
        torrentList.setOnTouchListener(new ListTouchListener());
      }
      // search status
      else if(this.item.searchState == 1) {
        // searchState 1 marks a running search. In this branch the number shown is always searchCount.
        statusView.setText(activity.getString(R.string.message_mode_custom, adapter.statusSearching,
            activity.getString(R.string.message_mode_in_progress,
                (
                    (this.item.searchState != 1) && (this.item.extra instanceof Collection) ?
                        ((Collection) this.item.extra).size() : this.item.searchCount))));
      }
      else if(this.item.searchState == 2) {
        // searchState 2 marks a queued search.
        statusView.setText(activity.getString(R.string.message_mode_custom, adapter.statusQueued,
            activity.getString(R.string.message_mode_queued ))
        );
      }
      else if((this.item.extra instanceof String) && !((String)this.item.extra).isEmpty()) {
        statusView.setText(activity.getString(R.string.message_mode_custom,
            this.item.status, this.item.extra.toString()));
      }
      else {
        statusView.setText(activity.getString(R.string.message_mode_default, this.item.status));
      }

      // The progress bar takes the search icon's place only while searchState is 1.
      if (this.item.searchState == 1) {
        progressBar.setVisibility(View.VISIBLE);
        searchIconButton.setVisibility(View.INVISIBLE);
      } else {
        progressBar.setVisibility(View.INVISIBLE);
        searchIconButton.setVisibility(View.VISIBLE);
      }
    }

    /**
     * Handles only a bundle whose single key is "found" while the status line is showing, and
     * redraws that line instead of the whole card. Anything else returns false and leads to a full
     * bind. In edit mode the status line is gone, so even a found-only bundle falls through to a
     * full bind, which closes the form. A non-null payload that is not a Bundle fails the cast.
     */
    @Override
    public boolean handlePayload(Object payload) {
      if(payload == null) return false;
      Bundle bundle = (Bundle)payload;
      if(bundle.size() == 1 && bundle.containsKey("found") && statusView.getVisibility() == View.VISIBLE) {
        // update the found count of a running search
        statusView.setText(itemView.getContext().getString(R.string.message_mode_custom, adapter.statusSearching,
            itemView.getContext().getString(R.string.message_mode_in_progress,
                (this.item.searchState != 1)
                    && (this.item.extra instanceof Collection) ?
                    ((Collection)this.item.extra).size() : this.item.searchCount))
        );
        return true;
      }
      return false;
    }

    @Override public void afterTextChanged(Editable s) { }
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after)  { }

    @Override public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
      // From three characters on, each text change starts a new FetchListTask with a request built
      // from the URI-encoded text; for example, typing "abc" starts one and "ab" starts none.
      if (text.length() >= 3) {
        String url = "http://suggestqueries.google.com/complete/search?client=chrome&q="
            + Uri.encode(text.toString());
        (new FetchListTask(suggestionAdapter)).execute(url);
      }
    }

    /**
     * Hides the keyboard for any editor action and returns false, so the action is not consumed
     * and default handling still runs.
     */
    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
      InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
      return false;
    }

    @Override public void onFocusChange(View v, boolean hasFocus)
    {
      if (!hasFocus) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
      }
    }

    /**
     * listener must be a HistoryFragment. Returning true consumes the long click.
     */
    @Override public boolean onLongClick(View v)
    {
      // select the card and refresh the action mode
      int position = getAdapterPosition();
      HistoryFragment controller = (HistoryFragment) listener;
      controller.adapter.toggleSelection(position);
      controller.updateActionMode();
      return true;
    }

    @Override public void onClick(View v)
    {
      // Buttons are told apart by view id; any other clicked view, such as the card body, goes to
      // the default branch.
      switch (v.getId()) {

        case R.id.editButton:
          // Opens the edit form and drops old suggestions before focusing the title.
          setMode(2);
          suggestionAdapter.clear();
          titleInput.requestFocus();
        break;
        
        case R.id.cancelButton:
          // Cancel rebinds the row with no payload; bind rereads the unchanged item and setMode(1)
          // closes the form, dropping unsaved edits.
          adapter.notifyItemRangeChanged(getAdapterPosition(), 1, null);
        break;
        
        case R.id.doneButton: {

          int updateTime = updateTimeSpinner.getSelectedItemPosition();
          int fileType = fileTypeSpinner.getSelectedItemPosition();

          // Spinner position 0 is refused for both fields, so the first entry of each array can't
          // be saved; the method returns before any field of item changes.
          if(updateTime < 1){
            Toast.makeText(activity, activity.getString(R.string.updateIntervalError), Toast.LENGTH_LONG).show();
            return;
          }

          if(fileType < 1){
            Toast.makeText(activity, activity.getText(R.string.fileTypeError), Toast.LENGTH_LONG).show();
            return;
          }

          // An empty limit keeps the previous downLimit; text that is not an int, such as "12.5"
          // or a number past Integer.MAX_VALUE, shows a toast and saves nothing.
          String limit = sizeLimitInput.getText().toString();
          if(!limit.isEmpty()) {
            try {
              item.downLimit = Integer.parseInt(limit);
            } catch (NumberFormatException e) {
              e.printStackTrace();
              Toast.makeText(activity, R.string.toast_invalid_size_limit, Toast.LENGTH_LONG).show();
              return;
            }
          }

          item.updateTime = updateTime;
          item.fileType = fileType;

          item.attemptCount = 0; // new keyword | the attempts start from zero again
          item.keyword = titleInput.getText().toString();
          item.active = activeCheckBox.isChecked();

          // store the changes and update the running searches
          HistoryFragment controller = (HistoryFragment) listener;
          getAdapterPosition();
          // Needs a connected service: SearchViewModel sets this LiveData to null on disconnect,
          // and a null here fails on getApplication.
          SearchService service = controller.viewModel.serviceLiveData.getValue();
          TorrentStore store = TorrentStore.getInstance(service.getApplication());
          // Column names differ from field names: fileType goes to "type", booleans are stored as
          // 1 or 0, and the status text goes to "lastUpdated".
          ContentValues values = new ContentValues();
          values.put("keyword", item.keyword);
          values.put("updateTime", Integer.valueOf(item.updateTime));
          values.put("active", Integer.valueOf(item.active ? 1 : 0));
          // Every save writes count 0. The "autoDownload" column takes the autoDownload flag.
          values.put("count", Integer.valueOf(0));
          values.put("autoDownload", Integer.valueOf(item.autoDownload ? 1 : 0));
          values.put("type", Integer.valueOf(item.fileType));
          values.put("downLimit", Integer.valueOf(item.downLimit));
          values.put("lastUpdated", item.status);
          store.updateRecord(item, values);
          // Removal from activeItems happens under the service lock, and activation goes through
          // onSearchQueued.
          if (!item.active) {
            synchronized (service) {
              service.activeItems.remove(item);
            }
          } else {
            service.onSearchQueued(item);
          }
          Toast.makeText(activity, R.string.toast_search_field_updated, Toast.LENGTH_LONG).show();
          // Returns to display mode without a rebind, so only the attempts line is redrawn here;
          // the status line and result list keep what was last bound.
          setMode(1);
          suggestionAdapter.clear();
          attemptsView.setText(activity.getString(R.string.number_attempts,  item.attemptCount));

        }
        break;

        case R.id.searchIcon: {

          HistoryFragment controller = (HistoryFragment) listener;
          ListItem searchItem = item;
          getAdapterPosition();
          // An empty keyword does nothing. Otherwise " torrent" is appended unless the keyword
          // already ends with "torrent", so "ubuntu" becomes "ubuntu torrent". The analytics event
          // is logged only after webSearch returns; if no activity can open the search, the
          // exception skips logging and a toast is shown.
          String keyword = searchItem.keyword;
          try {
            if (!keyword.isEmpty()) {
              String query = !keyword.endsWith("torrent") ? keyword + " torrent" : keyword;
              AppUtils.webSearch((base.BaseActivity) controller.host, query);
              Bundle bundle = new Bundle();
              bundle.putString("search_term", searchItem.keyword);
              // Analytics values are longs: autoDownload as 1 or 0, attemptCount under "score" and
              // fileType under "content_type".
              bundle.putLong("autoDownload", (long) (searchItem.autoDownload ? 1 : 0));
              bundle.putLong("score", searchItem.attemptCount);
              bundle.putLong("content_type", searchItem.fileType);
              FirebaseAnalytics.getInstance(controller.host).logEvent("search_from_card", bundle);
            }
          } catch (ActivityNotFoundException e) {
            crash.CrashLogger.getInstance().recordException(e);
            Toast.makeText(controller.host, R.string.toast_cannot_open_link, Toast.LENGTH_LONG).show();
          }

        }
        break;

        case R.id.deleteButton: {

          // The position is captured when the dialog opens and handed to DeleteItemClickListener
          // for the later confirmation.
          int position = getAdapterPosition();
          HistoryFragment controller = (HistoryFragment) listener;
          AlertDialog.Builder builder = new AlertDialog.Builder(controller.host);
          builder.setMessage(R.string.confirm_delete_search);
          builder.setPositiveButton(R.string.yes, new DeleteItemClickListener(controller, position));
          builder.setNegativeButton(R.string.no, new DialogDismissListener(0));
          builder.show();

        }
        break;


        default: {
          // handle action mode click
          int position = getAdapterPosition();
          HistoryFragment controller = (HistoryFragment) listener;
          // Outside action mode a card click does nothing.
          if (controller.actionMode != null) {
            controller.adapter.toggleSelection(position);
            controller.updateActionMode();
          }
        }
      }
    }

    // a download from the card's result list drops the card from the selection
    public final void resetSelection()
    {
      // Removes the card's current adapter position from the selection; the view is deselected
      // only if that position was in the set.
      if (adapter.selectedPositions.remove(getAdapterPosition())) {
        itemView.setSelected(false);
      }
    }

    // mode 1 shows the card, mode 2 shows the edit form
    public final void setMode(int mode)
    {
      // Mode 1 needs item set, since it shows the result list or the status line depending on
      // whether item.extra is a Collection; mode 2 hides both. Other values change nothing.
      switch (mode) {
        case 1:
          titleInput.setEnabled(false);
          updateTimeSpinner.setVisibility(View.GONE);
          fileTypeSpinner.setVisibility(View.GONE);
          activeCheckBox.setVisibility(View.GONE);
          sizeLimitInput.setVisibility(View.GONE);
          doneButton.setVisibility(View.INVISIBLE);
          cancelButton.setVisibility(View.INVISIBLE);
          editButton.setVisibility(View.VISIBLE);
          if ((item.extra instanceof Collection)) {
            torrentList.setVisibility(View.VISIBLE);
            statusView.setVisibility(View.GONE);
          }
          else {
            torrentList.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
          }
          deleteButton.setVisibility(View.VISIBLE);
        break;
        case 2:
          titleInput.setEnabled(true);
          updateTimeSpinner.setVisibility(View.VISIBLE);
          fileTypeSpinner.setVisibility(View.VISIBLE);
          activeCheckBox.setVisibility(View.VISIBLE);
          sizeLimitInput.setVisibility(View.VISIBLE);
          cancelButton.setVisibility(View.VISIBLE);
          doneButton.setVisibility(View.VISIBLE);
          editButton.setVisibility(View.INVISIBLE);
          statusView.setVisibility(View.GONE);
          torrentList.setVisibility(View.GONE);
          deleteButton.setVisibility(View.INVISIBLE);
        break;
      }
    }

    /**
     * Modifies default style with paddings
     */
    public final class SpinnerAdapter extends ArrayAdapter<CharSequence>
    {
      // custom padding for dropdown layout
      public int[] spinnerPadding;
      /**
       * Draws the entries of string array arrayId with R.layout.spinner_text; the padding array is
       * held by reference, not copied.
       */
      public SpinnerAdapter(Activity context, int arrayId, int[] spinnerPadding)
      {
        super(context, R.layout.spinner_text, context.getResources().getStringArray(arrayId));
        this.spinnerPadding = spinnerPadding;
      }
      /**
       * The cast requires spinner_text's root to be a TextView, because ArrayAdapter uses the same
       * layout for dropdown rows unless told otherwise. Left, top and bottom padding come from
       * spinnerPadding, the right padding is kept, and each dropdown row gets the spinner_dropdown
       * background.
       */
      @Override public View getDropDownView(int position, View convertView, ViewGroup parent)
      {
        View dropDownView  = super.getDropDownView(position, convertView, parent);
        TextView result = (TextView) dropDownView;
        result.setGravity(Gravity.NO_GRAVITY);
        dropDownView.setPadding(spinnerPadding[0], spinnerPadding[1],
            dropDownView.getPaddingRight(), spinnerPadding[3]);
        dropDownView.setBackground(ContextCompat.getDrawable(activity, R.drawable.spinner_dropdown));
        return dropDownView;
      }
      @NonNull
      @Override public View getView(int position, View convertView, @NonNull ViewGroup parent)
      {
        return super.getView(position, convertView, parent);
      }
    }
  }
}
