/*
 * Shows shop section details in a ViewPager, with previous/next arrow buttons and download events
 * forwarded to the pager adapter. The static launchers first store the section's SectionMeta in
 * AbstractShopGridActivity's static field and then pass a SectionDetailParam as an extra. onCreate
 * registers a download listener, picks a circular or plain layout, and builds a task chain that
 * refreshes the stamp overview if it is empty before building the pager on the UI thread. The
 * adapter becomes available only at the end of initViewPager, and every later callback reaches it
 * through FutureValue.apply.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.adapter.ShopSectionDetailPagerAdapter;
import jp.quatenex.pick.android.camera.activity.helper.SectionInfoHelper;
import jp.quatenex.pick.android.camera.activity.param.SectionDetailParam;
import jp.quatenex.pick.android.camera.common.attribute.ResourceTypeAware;
import jp.quatenex.pick.android.camera.common.helper.CameraImageDownloaderHelper;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.OverviewBo;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionSummary;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.DownloadService;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.android.common.helper.BroadcastReceiverHelper;
import jp.quatenex.pick.android.common.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.pick.android.common.util.FutureValue;
import jp.quatenex.pick.android.common.util.SimpleTask;

public abstract class AbstractShopSectionDetailActivity extends CameraBaseFragmentActivity implements
        ResourceTypeAware {

    /**
     * onActivityResult treats this code together with RESULT_OK specially; any other code or
     * result is passed on to the adapter.
     */
    public static final int REQ_CODE_SECTION_DOWNLOAD = 7000;
    public static final int REQ_CODE_MUST_SEE = 7001;
    public static final int REQ_CODE_MUST_REVIEW = 7002;
    /**
     * Extra key shared by buildIntent, which writes it, and onCreate, which reads it back.
     */
    private static final String PARAM_SECTION_DETAIL_PARAM = "sectionDetailParam";

    private SectionDetailParam sectionDetailParam;

    private ViewPager itemViewPager;

    private DownloadService<?> downloadService;

    /**
     * Filled only by initViewPager, once the pager is wired, so callbacks that arrive earlier see
     * an empty holder.
     */
    private FutureValue<ShopSectionDetailPagerAdapter> adapter = new FutureValue<ShopSectionDetailPagerAdapter>();

    private BeanContainer container = BeanContainerImpl.instance();

    public static void startActivity(Context context, SectionDetailParam sectionDetailParam,
            Class<? extends AbstractShopSectionDetailActivity> detailActivityClass) {
        // The lookup always uses ResourceType.STAMP, whatever getResourceType the subclass
        // reports, and the section id must resolve because its summary is dereferenced next.
        AbstractSectionSummary sectionSummarySbo =
                SectionInfoHelper.findSectionSummaryById(ResourceType.STAMP,
                        sectionDetailParam.getSectionId(),
                        sectionDetailParam.getStampCategoryModel());
        // Hands the meta to the grid screens through their static field before this screen starts.
        AbstractShopGridActivity.setDisableJustOneSectionMeta(sectionSummarySbo.getSectionMeta());

        context.startActivity(buildIntent(context, sectionDetailParam, detailActivityClass));
    }

    /**
     * Only attaches the parameter; callers that use this directly instead of the launchers skip
     * the static SectionMeta step.
     */
    public static Intent buildIntent(Context context, SectionDetailParam sectionDetailParam,
            Class<? extends AbstractShopSectionDetailActivity> detailActivityClass) {
        Intent intent = new Intent(context, detailActivityClass);
        intent.putExtra(PARAM_SECTION_DETAIL_PARAM, sectionDetailParam);
        return intent;
    }

    public static void startActivityForResult(Activity owner, int requestCode,
            SectionDetailParam sectionDetailParam,
            Class<? extends AbstractShopSectionDetailActivity> detailActivityClass) {
        AbstractSectionSummary sectionSummarySbo =
                SectionInfoHelper.findSectionSummaryById(ResourceType.STAMP,
                        sectionDetailParam.getSectionId(),
                        sectionDetailParam.getStampCategoryModel());
        // Same static hand-off as in startActivity, done before the result-returning launch.
        AbstractShopGridActivity.setDisableJustOneSectionMeta(sectionSummarySbo.getSectionMeta());

        owner.startActivityForResult(
                AbstractShopSectionDetailActivity.buildIntent(owner, sectionDetailParam,
                        detailActivityClass), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the parameter is read; download events arriving before the pager
        // exists go through the adapter holder.
        initSectionDownloadService();

        sectionDetailParam = getIntent().getParcelableExtra(PARAM_SECTION_DETAIL_PARAM);

        if (sectionDetailParam.getIsCircularPager()) {
            setContentView(R.layout.camera_section_detail_with_circular_pager_layout);
        } else {
            setContentView(R.layout.camera_section_detail_layout);
        }

        ImageButton movePrevItemBtn = (ImageButton) findViewById(R.id.move_prev_item);
        ImageButton moveNextItemBtn = (ImageButton) findViewById(R.id.move_next_item);
        // With zero or one section id there is nothing to page between, so both arrows are hidden.
        if (1 >= sectionDetailParam.getSectionIdList().length) {
            movePrevItemBtn.setVisibility(View.GONE);
            moveNextItemBtn.setVisibility(View.GONE);
        }

        loadDataAndInitView(movePrevItemBtn, moveNextItemBtn);

        initTitle();
    }

    private SimpleTask loadOverviewBoDataIfNeeded(final OverviewBo<?> overviewBo,
            final SimpleTask lastTask) {
        // Only an empty overview needs loading; otherwise the given task is returned unchanged and
        // runs directly.
        if (overviewBo.isContainerEmpty()) {
            return new SimpleTask(lastTask) {
                @Override
                public void run() {
                    final SimpleTask o = this;

                    // onComplete is called on both success and exception, so a failed refresh
                    // still lets the pager be built.
                    overviewBo.refresh(new OnLoadListener() {

                        @Override
                        public void onDataLoaded() {
                            o.onComplete();
                        }

                        @Override
                        public void onException(Exception e) {
                            o.onComplete();
                        }
                    });
                }
            };
        } else {
            return lastTask;
        }
    }

    private void loadDataAndInitView(final ImageButton movePrevItemBtn, final ImageButton moveNextItemBtn) {
        // Final step of the chain: view setup is wrapped in runOnUiThread, so it runs on the main
        // thread whichever thread runs the task.
        SimpleTask lastTask = new SimpleTask(null) {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        initViewPager(movePrevItemBtn, moveNextItemBtn);
                    }
                });
            }
        };

        StampOverviewBo stampOverviewBo = container.getBean(StampOverviewBo.class);
        // The chain is either refresh-then-pager or just pager, depending on whether the stamp
        // overview is already loaded.
        lastTask = loadOverviewBoDataIfNeeded(stampOverviewBo, lastTask);

        lastTask.start();
    }

    private void initViewPager(final ImageButton movePrevItemBtn, final ImageButton moveNextItemBtn) {
        final ShopSectionDetailPagerAdapter shopSectionDetailPagerAdapter = new ShopSectionDetailPagerAdapter(this, sectionDetailParam, downloadService);
        // A negative result from findItemIndex is clamped to 0, so an unknown section opens the
        // first page.
        int selectedPosition = Math.max(0, shopSectionDetailPagerAdapter.findItemIndex(sectionDetailParam.getSectionId()));

        itemViewPager = (ViewPager) findViewById(R.id.item_pager);

        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // In circular mode the arrows are never disabled, so their states are left as they
                // are.
                if (sectionDetailParam.getIsCircularPager()) {

                } else {
                    int itemIndex = 0;
                    int pagerAdapterCount = shopSectionDetailPagerAdapter.getCount();
                    // Guards the modulo against a zero count; for example, 4 items and position 6
                    // give index 2.
                    if (pagerAdapterCount != 0) {
                        itemIndex = position % pagerAdapterCount; // itemIndex는 pagingAdapter의 item의 index
                    }

                    if (0 >= itemIndex) {
                        movePrevItemBtn.setEnabled(false); //첫번째 아이템
                    } else {
                        movePrevItemBtn.setEnabled(true);
                    }

                    // Next is disabled on the last item; with 4 items that is index 3, since 3 + 1
                    // >= 4.
                    if (shopSectionDetailPagerAdapter.getCount() <= (itemIndex + 1)) {
                        moveNextItemBtn.setEnabled(false); //마지막 아이템
                    } else {
                        moveNextItemBtn.setEnabled(true);
                    }
                }
            }
        };

        // The listener is attached before the adapter and the current item, so those steps can
        // already report selections to it.
        itemViewPager.setOnPageChangeListener(onPageChangeListener);
        itemViewPager.setAdapter(shopSectionDetailPagerAdapter);
        itemViewPager.setCurrentItem(selectedPosition);

        // setCurrentItem does not report a selection when the position is already current, such as
        // 0, so the listener is called directly to set the initial arrow states.
        onPageChangeListener.onPageSelected(selectedPosition);

        // Published last, so code run through apply sees a pager that is fully set up.
        adapter.setValue(shopSectionDetailPagerAdapter);
    }

    private void initSectionDownloadService() {
        // The bean class comes from the resource type, so each subclass gets the download service
        // that matches its getResourceType.
        downloadService = (DownloadService<?>) container.getBean(getResourceType().clazz.downloadService);
        downloadService.registerListener(downloadListener);
    }

    BroadcastReceiver appInstallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {

            String action = intent.getAction();

            // Only package-added broadcasts are forwarded to the adapter's install handling.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {

                adapter.apply(new FutureValue.Function1<ShopSectionDetailPagerAdapter>() {
                    @Override
                    public void call(ShopSectionDetailPagerAdapter value) {
                        value.onReceiveAppInstall(intent);
                    }
                });
            }
        }
    };

    private void registerAppInstallReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package-added intents carry a package-scheme data URI, so the filter needs this scheme
        // or it matches nothing.
        intentFilter.addDataScheme("package");

        registerReceiver(appInstallReceiver, intentFilter);
    }

    private void unregisterAppInstallReceiver() {
        BroadcastReceiverHelper.unregisterReceiverSafely(this, appInstallReceiver);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Mirrors onResume: clears the downloader context, turns off error toasts, pauses the
        // adapter and stops install broadcasts while the screen is in the background.
        CameraImageDownloaderHelper.setCurrentContext(null);
        container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(false);

        adapter.apply(new FutureValue.Function1<ShopSectionDetailPagerAdapter>() {
            @Override
            public void call(ShopSectionDetailPagerAdapter value) {
                value.onPause();
            }
        });

        // Registered in onResume and removed here, so install events are received only while the
        // screen is in the foreground.
        unregisterAppInstallReceiver();
    }

    @Override
    protected void onResume() {

        super.onResume();

        CameraImageDownloaderHelper.setCurrentContext(this);
        container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(true);

        adapter.apply(new FutureValue.Function1<ShopSectionDetailPagerAdapter>() {
            @Override
            public void call(ShopSectionDetailPagerAdapter value) {
                value.onResume();
            }
        });

        registerAppInstallReceiver();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Matches the registration made in onCreate, so the service stops calling this finished
        // activity.
        downloadService.unregisterListener(downloadListener);

        adapter.apply(new FutureValue.Function1<ShopSectionDetailPagerAdapter>() {
            @Override
            public void call(ShopSectionDetailPagerAdapter value) {
                value.onDestroy();
            }

        });
    }

    // Handler messages: 0 success, 1 cancelled, 2 error, 3 progress
    DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onResult(final long sectionId, ResultType result, Exception e) {
            // SUCCESS maps to code 0 and CANCELLED to 1; any other result, including an exception,
            // falls to code 2.
            if (result == ResultType.SUCCESS) {
                adapter.apply(new FutureValue.Function1<ShopSectionDetailPagerAdapter>() {
                    @Override
                    public void call(ShopSectionDetailPagerAdapter value) {
                        value.addMessageToHandler(0, sectionId);
                    }
                });
            } else if (result == ResultType.CANCELLED) {
                adapter.apply(new FutureValue.Function1<ShopSectionDetailPagerAdapter>() {
                    @Override
                    public void call(ShopSectionDetailPagerAdapter value) {
                        value.addMessageToHandler(1, sectionId);
                    }
                });
            } else {
                adapter.apply(new FutureValue.Function1<ShopSectionDetailPagerAdapter>() {
                    @Override
                    public void call(ShopSectionDetailPagerAdapter value) {
                        value.addMessageToHandler(2, sectionId);
                    }
                });
            }
        }

        @Override
        public void onProgress(final long sectionId, int progress) {
            // Only the section id is forwarded with code 3; the progress value itself is not
            // passed on.
            adapter.apply(new FutureValue.Function1<ShopSectionDetailPagerAdapter>() {
                @Override
                public void call(ShopSectionDetailPagerAdapter value) {
                    value.addMessageToHandler(3, sectionId);
                }
            });
        }
    };

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        adapter.apply(new FutureValue.Function1<ShopSectionDetailPagerAdapter>() {
            @Override
            public void call(final ShopSectionDetailPagerAdapter adapter) {
                // Reduces the pager position to an item index; for example, position 7 with 3
                // items gives index 1.
                int viewPagerIndex = itemViewPager.getCurrentItem() % adapter.getCount();
                if (requestCode == REQ_CODE_SECTION_DOWNLOAD && resultCode == Activity.RESULT_OK) {
                    // A successful section download leaves it to the adapter to set the result and
                    // finish; every other case is forwarded with the item index.
                    adapter.setDownloadCompltionResultAndFinish(viewPagerIndex); // 다운로드 완료시 이 액티비티를 종료하고 이 액티비티 호출한 액티비티에서 다루도록 한다
                } else {
                    adapter.onActivityResult(viewPagerIndex, requestCode, resultCode, data);
                }
            }
        });
    }

    public void onClickMovePrevItemBtn(final View v) {
        adapter.apply(new FutureValue.Function1<ShopSectionDetailPagerAdapter>() {
            @Override
            public void call(ShopSectionDetailPagerAdapter adapter) {
                if (sectionDetailParam != null) {
                    if (sectionDetailParam.getIsCircularPager()) {
                        // The circular pager simply steps the raw position back, with no lower
                        // bound.
                        itemViewPager.setCurrentItem(itemViewPager.getCurrentItem() - 1, true);
                    } else {
                        int itemIndex = itemViewPager.getCurrentItem() % adapter.getCount();

                        // Moves back only from index 1 or above, so the first item stays put.
                        if (1 <= itemIndex) {
                            // 이전 아이템을 선택
                            itemViewPager.setCurrentItem(itemIndex - 1, true);
                        }
                    }
                }
            }
        });
    }

    public void onClickMoveNextItemBtn(final View v) {
        adapter.apply(new FutureValue.Function1<ShopSectionDetailPagerAdapter>() {
            @Override
            public void call(ShopSectionDetailPagerAdapter adapter) {
                if (sectionDetailParam != null) {
                    if (sectionDetailParam.getIsCircularPager()) {
                        itemViewPager.setCurrentItem(itemViewPager.getCurrentItem() + 1, true);
                    } else {
                        int itemIndex = itemViewPager.getCurrentItem() % adapter.getCount();

                        // Moves forward only while a next item exists; with 3 items, index 2 does
                        // not move.
                        if ((itemIndex + 1) < adapter.getCount()) {
                            // 다음 아이템을 선택
                            itemViewPager.setCurrentItem(itemIndex + 1, true);
                        }
                    }
                }
            }
        });
    }

    private void initTitle() {
        TextView titleTxt = (TextView) findViewById(R.id.deco_title_text);
        // The title text comes from the subclass's resource type.
        titleTxt.setText(getResourceType().string.downloadDetail);

        int[] color = getHeaderGradientColor();
        // A null color array keeps the layout's own header background; otherwise a top-to-bottom
        // gradient replaces it.
        if (color != null) {
            GradientDrawable gd =
                    new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, color);
            ((View) titleTxt.getParent()).setBackgroundDrawable(gd);
        }
    }

    /**
     * Colors for the header gradient, or null to keep the layout's own background.
     */
    protected abstract int[] getHeaderGradientColor();

    public void onSpecifiedCommercialLawClick(View view) {
        // Opens the fixed terms page in whichever app handles ACTION_VIEW.
        Intent lineRuleIntent = new Intent(Intent.ACTION_VIEW);
        lineRuleIntent.setData(Uri.parse("http://terms.example/common_ebizrule/"));
        startActivity(lineRuleIntent);
    }
}
