/*
 * Defines the brush picker tabs and how each tab hands its grid items to an
 * OnBrushEffectDataLoadedListener. SIMPLE, NEON, SPECIAL, PATTERN and ROLL build their lists
 * synchronously from the static group arrays in BrushProperties and call the listener before
 * returning. HISTORY reads saved brush names on a DatabaseAsyncTask, then maps them back to items
 * by collecting the other tabs' lists. getSeparatorList returns the first item of each group array
 * a tab uses. Each constant also carries public mutable grid index and Y position fields.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;

public enum BrushTabType {
    HISTORY(0) {
        // The result arrives later through the listener; nothing is returned directly.
        public void getBrushEffectList(final OnBrushEffectDataLoadedListener listener) {
            DatabaseAsyncTask task = new DatabaseAsyncTask() {
                ArrayList<String> historyNameList;

                @Override
                protected boolean executeDbWork() {
                    BeanContainer container = BeanContainerImpl.instance();
                    DBContainer cameraDB = container.getBean(DBContainer.class);
                    historyNameList = cameraDB.historyDao.getBrushList();
                    return true;
                }

                @Override
                protected void onSucceeded() {
                    ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();

                    ArrayList<String> historyNameList1 = historyNameList;

                    List<BrushGridItem> historyList = getBrushEffectListByHistory(historyNameList1);
                    // When no saved name matches, the listener receives an empty list with no
                    // heading item. Otherwise the "History" item with section id 0 comes first,
                    // matching the section id given to each history copy.
                    if (!historyList.isEmpty()) {
                        retList.add(new BrushGridItem(0, "History", 1));
                        retList.addAll(historyList);
                        // The loop also visits the heading item, but the call only changes
                        // SEE_THROUGH items.
                        for (BrushGridItem item : retList) {
                            item.setBHSTPropertiesForSeeThroughType();
                        }
                    }
                    // The listener may be null. onFailed does nothing, so on a failed read the
                    // listener is never called.
                    if (listener != null) {
                        listener.onBrushEffectDataLoaded(retList);
                    }
                }

                @Override
                protected void onFailed() {
                }
            };
            task.execute();
        }

        // History has no group separators, so this returns a new empty list.
        public ArrayList<BrushGridItem> getSeparatorList() {
            return new ArrayList<BrushGridItem>();
        }
    },

    SIMPLE(1) {
        public void getBrushEffectList(final OnBrushEffectDataLoadedListener listener) {
            // Arrays.asList wraps the static arrays without copying, so these lists hold the
            // shared BrushProperties instances.
            List<BrushGridItem> list1 = Arrays.asList(BrushProperties.DEFAULT_BRUSH_TYPE);
            List<BrushGridItem> list2 = Arrays.asList(BrushProperties.BORDER_BRUSH_TYPE);
            List<BrushGridItem> list3 = Arrays.asList(BrushProperties.SHADOW_BRUSH_TYPE);
            List<BrushGridItem> list4 = Arrays.asList(BrushProperties.SEE_THROUGH_BRUSH_TYPE);

            // Sets see-through transparency on those shared instances, so every SIMPLE load resets
            // their transparency to the colour-derived default.
            for (BrushGridItem item : list4) {
                item.setBHSTPropertiesForSeeThroughType();
            }

            // The order of the groups here sets the grid order: default, border, shadow,
            // see-through.
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();

            retList.addAll(list1);
            retList.addAll(list2);
            retList.addAll(list3);
            retList.addAll(list4);

            if (listener != null) {
                listener.onBrushEffectDataLoaded(retList);
            }
        }

        public ArrayList<BrushGridItem> getSeparatorList() {
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            // Takes the first element of each group, in the same order that getBrushEffectList
            // concatenates them.
            retList.add(BrushProperties.DEFAULT_BRUSH_TYPE[0]);
            retList.add(BrushProperties.BORDER_BRUSH_TYPE[0]);
            retList.add(BrushProperties.SHADOW_BRUSH_TYPE[0]);
            retList.add(BrushProperties.SEE_THROUGH_BRUSH_TYPE[0]);
            return retList;
        }
    },
    NEON(2) {
        public void getBrushEffectList(final OnBrushEffectDataLoadedListener listener) {
            // Unlike SIMPLE, no BHST setup is done for these groups.
            List<BrushGridItem> list1 = Arrays.asList(BrushProperties.BEAM_BRUSH_TYPE);
            List<BrushGridItem> list2 = Arrays.asList(BrushProperties.NEON_BRUSH_TYPE);
            List<BrushGridItem> list3 = Arrays.asList(BrushProperties.INNER_BRUSH_TYPE);
            List<BrushGridItem> list4 = Arrays.asList(BrushProperties.IN_OUT_BRUSH_TYPE);

            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.addAll(list1);
            retList.addAll(list2);
            retList.addAll(list3);
            retList.addAll(list4);
            if (listener != null) {
                listener.onBrushEffectDataLoaded(retList);
            }
        }

        public ArrayList<BrushGridItem> getSeparatorList() {
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.add(BrushProperties.BEAM_BRUSH_TYPE[0]);
            retList.add(BrushProperties.NEON_BRUSH_TYPE[0]);
            retList.add(BrushProperties.INNER_BRUSH_TYPE[0]);
            retList.add(BrushProperties.IN_OUT_BRUSH_TYPE[0]);
            return retList;
        }
    },
    SPECIAL(3) {
        public void getBrushEffectList(final OnBrushEffectDataLoadedListener listener) {
            List<BrushGridItem> list1 = Arrays.asList(BrushProperties.GLITTER_BRUSH_TYPE);

            List<BrushGridItem> list2 = Arrays.asList(BrushProperties.DASHED_LINE_BRUSH_TYPE);
            List<BrushGridItem> list3 = Arrays.asList(BrushProperties.DASH_BRUSH_TYPE);

            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.addAll(list1);
            retList.addAll(list2);
            retList.addAll(list3);

            if (listener != null) {
                listener.onBrushEffectDataLoaded(retList);
            }
        }

        public ArrayList<BrushGridItem> getSeparatorList() {
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.add(BrushProperties.GLITTER_BRUSH_TYPE[0]);
            retList.add(BrushProperties.DASHED_LINE_BRUSH_TYPE[0]);
            retList.add(BrushProperties.DASH_BRUSH_TYPE[0]);
            return retList;
        }
    },
    PATTERN(4) {
        public void getBrushEffectList(final OnBrushEffectDataLoadedListener listener) {
            List<BrushGridItem> list1 = Arrays.asList(BrushProperties.PATTERN_BRUSH_TYPE);
            List<BrushGridItem> list2 = Arrays.asList(BrushProperties.PIN_DOT_BRUSH_TYPE);
            List<BrushGridItem> list3 = Arrays.asList(BrushProperties.POLK_DOT_BRUSH_TYPE);

            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.addAll(list1);
            retList.addAll(list2);
            retList.addAll(list3);

            if (listener != null) {
                listener.onBrushEffectDataLoaded(retList);
            }
        }

        public ArrayList<BrushGridItem> getSeparatorList() {
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.add(BrushProperties.PATTERN_BRUSH_TYPE[0]);
            retList.add(BrushProperties.PIN_DOT_BRUSH_TYPE[0]);
            retList.add(BrushProperties.POLK_DOT_BRUSH_TYPE[0]);
            return retList;
        }
    },
    ROLL(5) {
        public void getBrushEffectList(final OnBrushEffectDataLoadedListener listener) {
            List<BrushGridItem> list1 = Arrays.asList(BrushProperties.ROLLING_HEART_BRUSH_TYPE);
            List<BrushGridItem> list2 = Arrays.asList(BrushProperties.ROLLING_STAR_BRUSH_TYPE);
            List<BrushGridItem> list3 = Arrays.asList(BrushProperties.ROLLING_NOTE_BRUSH_TYPE);
            List<BrushGridItem> list4 = Arrays.asList(BrushProperties.ROLLING_STEP_BRUSH_TYPE);

            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.addAll(list1);
            retList.addAll(list2);
            retList.addAll(list3);
            retList.addAll(list4);

            if (listener != null) {
                listener.onBrushEffectDataLoaded(retList);
            }
        }

        public ArrayList<BrushGridItem> getSeparatorList() {
            ArrayList<BrushGridItem> retList = new ArrayList<BrushGridItem>();
            retList.add(BrushProperties.ROLLING_HEART_BRUSH_TYPE[0]);
            retList.add(BrushProperties.ROLLING_STAR_BRUSH_TYPE[0]);
            retList.add(BrushProperties.ROLLING_NOTE_BRUSH_TYPE[0]);
            retList.add(BrushProperties.ROLLING_STEP_BRUSH_TYPE[0]);
            return retList;
        }
    };

    /**
     * These are public and mutable on a singleton constant, so a value written by one caller is
     * seen by every other user of that tab.
     */
    public int gridIndex;
    public int gridYPosition;
    public int stampDrawGridIndex;
    public int stampDrawGridYPosition;

    /**
     * A per-constant buffer filled only by getBrushEffectListByHistory and cleared at the start of
     * each call with a non-empty history.
     */
    private ArrayList<BrushGridItem> historyEffectList = new ArrayList<BrushGridItem>();
    public int tabIdx;

    private BrushTabType(int tabIdx) {
        this.tabIdx = tabIdx;
    }

    /**
     * Returns copies of the brushes named in historyList, in the order the names are given.
     */
    protected ArrayList<BrushGridItem> getBrushEffectListByHistory(ArrayList<String> historyList) {
        ArrayList<BrushGridItem> newList = new ArrayList<BrushGridItem>();

        // An empty history returns an empty list and leaves historyEffectList untouched.
        if (!historyList.isEmpty()) {
            historyEffectList.clear();

            OnBrushEffectDataLoadedListener listener = new OnBrushEffectDataLoadedListener() {
                public void onBrushEffectDataLoaded(ArrayList<BrushGridItem> itemList) {
                    historyEffectList.addAll(itemList);
                }
            };

            // These five calls are synchronous, so historyEffectList is complete before matching
            // starts. HISTORY is not included, because its list is built later from this very
            // method.
            SIMPLE.getBrushEffectList(listener);
            NEON.getBrushEffectList(listener);
            SPECIAL.getBrushEffectList(listener);
            PATTERN.getBrushEffectList(listener);
            ROLL.getBrushEffectList(listener);

            // For each saved name, the first item with that uniqueName wins, searched in the order
            // SIMPLE, NEON, SPECIAL, PATTERN, ROLL. Names with no match are skipped, and a
            // repeated name yields one copy per occurrence.
            for (String uniqueName : historyList) {
                for (BrushGridItem obj : historyEffectList) {
                    if (obj.uniqueName.equals(uniqueName)) {
                        // A copy is made so that setting sectionId to 0, which groups it with the
                        // "History" item, does not alter the shared item in BrushProperties.
                        BrushGridItem item = new BrushGridItem(obj);
                        item.sectionId = 0;
                        newList.add(item);
                        break;
                    }
                }
            }
        }
        return newList;
    }

    /**
     * Implementations deliver their list through the listener. getBrushEffectListByHistory relies
     * on the non-history tabs calling it before they return.
     */
    abstract public void getBrushEffectList(OnBrushEffectDataLoadedListener listener);

    abstract public ArrayList<BrushGridItem> getSeparatorList();

    public interface OnBrushEffectDataLoadedListener {
        void onBrushEffectDataLoaded(ArrayList<BrushGridItem> itemList);
    }
}
