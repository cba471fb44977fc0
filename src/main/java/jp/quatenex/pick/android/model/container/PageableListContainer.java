/*
 * A paged wrapper around a list. The list methods delegate to list, while copy and mergeMore take
 * paging state from another container.
 */
package jp.quatenex.pick.android.model.container;

import java.util.ArrayList;
import java.util.List;

public class PageableListContainer<T> extends AbstractPageable {

  private static final long serialVersionUID = 7439351525262032606L;

  public List<T>            list             = new ArrayList<T>();

  public T get(int location) {
    return list.get(location);
  }

  public boolean add(T item) {
    return list.add(item);
  }

  public void add(int location, T item) {
    list.add(location, item);
  }

  public <U extends T> void addAll(List<U> listContainer) {
    list.addAll(listContainer);
  }

  public T remove(int location) {
    return list.remove(location);
  }

  public boolean remove(T object) {
    return list.remove(object);
  }

  public int size() {
    return list.size();
  }

  public boolean isEmpty() {
    return list.isEmpty();
  }

  public void clear() {
    list.clear();
  }

  public void copy(PageableListContainer<T> anotherList) {
    this.hasNext = anotherList.hasNext;
    this.page = anotherList.page;
    // Assigns the other container's list object, so both containers then share one list and a
    // change through either shows in both. Of the paging fields, only hasNext and page are copied.
    this.list = anotherList.list;
  }

  public void mergeMore(PageableListContainer<T> listContainer) {
    hasNext = listContainer.hasNext;
    page = listContainer.page;
    // Appends the other page's items after the current ones and takes its hasNext and page.
    list.addAll(listContainer.list);
  }

}
