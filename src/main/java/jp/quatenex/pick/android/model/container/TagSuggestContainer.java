/*
 * Merges primaryList and secondaryList into suggestTagList when onPostExecute runs: primary tags
 * come first, each marked true, then secondary tags marked false. size and getSuggestTagList read
 * that merged list.
 */
package jp.quatenex.pick.android.model.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.model.able.PostProcessable;
import jp.quatenex.pick.android.model.domain.tag.Tag;

public class TagSuggestContainer implements Serializable, PostProcessable {

  private static final long serialVersionUID = 3817455943621914255L;

  public List<Tag> primaryList;
  public List<Tag> secondaryList;

  public List<Tag> suggestTagList = new ArrayList<Tag>();

  @Override
  public void onPostExecute() {
    makeSuggestTagList();
  }

  protected void makeSuggestTagList() {
    // Clearing first lets a repeated call rebuild the list instead of appending the same tags
    // twice.
    if (!suggestTagList.isEmpty()) {
      suggestTagList.clear();
    }
    if (primaryList != null && !primaryList.isEmpty()) {
      for (Tag tag : primaryList) {
        // The mark is set on the shared Tag objects, so primaryList sees it too.
        tag.mark(true);
        suggestTagList.add(tag);
      }
    }

    if (secondaryList != null && !secondaryList.isEmpty()) {
      for (Tag tag : secondaryList) {
        tag.mark(false);
        suggestTagList.add(tag);
      }
    }
  }

  public int size() {
    return suggestTagList.size();
  }

  public List<Tag> getSuggestTagList() {
    return suggestTagList;
  }

}
