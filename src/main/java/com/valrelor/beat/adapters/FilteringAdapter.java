/*
 * Base list adapter that narrows its items by a case-insensitive substring match on a string that
 * the caller supplies for each item. displayed starts out as the very list that origin holds.
 * Filtering builds a new list of matches from origin and swaps it into displayed, while an empty
 * constraint puts origin itself back. Subclasses provide getView and read rows through getItem,
 * which reads displayed. One filter is created on first request and reused.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public abstract class FilteringAdapter<T> extends BaseAdapter implements Filterable {

  /**
   * Maps each item to the text the filter searches in.
   */
  public interface StringGetter<T> {
    public String getString(T object);
  }

  public Context context;
  /**
   * The full item set, the caller's list itself rather than a copy.
   */
  protected List<T> origin;
  /**
   * What the list shows; the same reference as origin until a filter result is published.
   */
  protected List<T> displayed;

  private StringGetter<T> stringGetter;
  private ObjectFilter filter = null;

  public FilteringAdapter(Context context, List<T> objects, StringGetter<T> getter) {
    this.context = context;
    this.origin = objects;
    this.displayed = objects;

    stringGetter = getter;
  }

  /**
   * Appends to origin only and sends no change notification; while a filter result is shown, the
   * new items appear only after the next filtering.
   */
  public void addItems(List<T> additionalItems) {
    if (origin != null) {
      origin.addAll(additionalItems);
    }
  }

  @Override
  public int getCount() {
    // A null displayed list counts as empty.
    return (displayed == null) ? 0 : displayed.size();
  }

  @Override
  public T getItem(int position) {
    return displayed.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public Filter getFilter() {
    // Built lazily once, then the same instance is returned on every later call.
    if (filter == null) {
      filter = new ObjectFilter(stringGetter);
    }

    return filter;
  }

  final class ObjectFilter extends Filter {

    private StringGetter<T> getter;

    public ObjectFilter(StringGetter<T> getter) {
      this.getter = getter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults result = new FilterResults();

      // A null origin is rebuilt as a copy of displayed before matching.
      if (origin == null) {
        origin = new ArrayList<T>(displayed);
      }

      // A null or empty constraint yields origin itself, so all items show again.
      if (constraint == null || constraint.length() == 0) {
        result.values = origin;
        result.count = origin.size();
      } else {
        ArrayList<T> filteredObjects = new ArrayList<T>();

        // Example: the constraint "Ab" matches an item whose text is "my abc", since both become
        // lower case before the contains check.
        for (T object : origin) {
          String text = getter.getString(object);

          // Both the item text and the constraint are lower-cased, so matching ignores case.
          if (text.toLowerCase().contains(constraint.toString().toLowerCase())) {
            filteredObjects.add(object);
          }
        }

        result.values = filteredObjects;
        result.count = filteredObjects.size();
      }

      return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Zero matches publish the empty list and invalidate the view.
      displayed = (List<T>) results.values;
      if (results.count == 0) {
        notifyDataSetInvalidated();
      } else {
        FilteringAdapter.this.notifyDataSetChanged();
      }
    }
  }
}
