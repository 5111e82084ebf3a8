/*
 * Shows a home screen as one RecyclerView inside a BGARefreshLayout. The list holds a banner
 * header, a row of service tiles, a coupon and rescue row, then a paged list of news.
 * Pull-to-refresh calls refresh(), which reloads page 0 and then chains loadTop() for the banner,
 * and load-more calls more(), which appends the next page. Network callbacks write the shared
 * fields newses, topList and couponCount, and MainAdapter reads them when binding, with the first
 * three list slots reserved for the fixed rows. The coupon count is reloaded whenever the fragment
 * resumes or becomes visible.
 */
package com.renvivex.yusen.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.bumptech.glide.Glide;
import com.renvivex.application.activity.CBSDialogFragment;
import com.renvivex.application.activity.CBSFragment;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.UserModule;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.module.user.ui.UserModuleUI;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.utils.S;
import com.renvivex.utils.ui.Toast;
import com.renvivex.yusen.R;
import com.renvivex.yusen.dialog.ConfirmDialogFragment;
import com.renvivex.yusen.entity.Coupon;
import com.renvivex.yusen.entity.MainTop;
import com.renvivex.yusen.entity.News;
import com.renvivex.yusen.type.BusinessType;
import com.renvivex.yusen.type.CouponStatusType;
import com.renvivex.yusen.type.MainTopType;
import com.renvivex.yusen.type.NewsType;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.OrderCache;
import com.renvivex.yusen.utils.QiniuPath;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends CBSFragment {
    private BGARefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private MainAdapter adapter;
    /**
     * Backing list for MainAdapter, which holds this same list. Indices 0 to 2 are always empty
     * News placeholders standing for the header, tools and rescue rows, so real articles start at
     * index 3.
     */
    private List<News> newses = new ArrayList<>();
    private View view;
    /**
     * Number of currently usable coupons shown in the rescue row at position 2. It is reset to 0
     * when no user is logged in.
     */
    private int couponCount = 0;

    /**
     * Index of the last news page loaded. refresh() sets it back to 0, and more() raises it only
     * after a non-empty page arrives.
     */
    private int pageno = 0;
    private int pagesize = 10;

    /**
     * Banner entries shared by loadTop(), the header binding and the banner's page and click
     * listeners. loadTop() keeps at most six entries here.
     */
    private List<MainTop> topList = new ArrayList<>();

    private float width;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager wm = getActivity().getWindowManager();
        // Takes the display width in pixels at creation; the row heights below are computed from
        // recyclerView.getWidth() instead.
        width = wm.getDefaultDisplay().getWidth();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_main, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.main_main_list);
        refreshLayout = (BGARefreshLayout) view.findViewById(R.id.main_main_refresh);
        // Pull-down triggers a full reload and pull-up triggers appending; returning true from the
        // load-more callback keeps the footer spinner showing until more() ends it.
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
                refresh();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
                more();
                return true;
            }
        });
        refreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(getActivity(), true));
        // Three placeholders fill positions 0 to 2 so the fixed rows render before any data
        // arrives and news positions line up with list indices.
        newses.add(new News());
        newses.add(new News());
        newses.add(new News());
        adapter = new MainAdapter(newses);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Starts the first pull-to-refresh at once, which runs refresh() through the delegate
        // above.
        refreshLayout.beginRefreshing();
        return view;
    }

    /**
     * Fetches page 0 with pagesize items. On success it rebuilds newses from scratch, with the
     * three placeholders first and then the articles, and only then requests the banner through
     * loadTop(). Every outcome ends the refresh spinner.
     */
    private void refresh() {
        Request request = new CBSUserRequest(YSUrl.getMainNewsUrl(0, pagesize));
        request.setDecoder(new GsonDecoder(new TypeToken<List<News>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<News>>() {
            @Override
            public void onSuccess(List<News> entity) {
                // Resets paging so the next more() asks for page 1.
                pageno = 0;
                newses.clear();
                // The placeholders must be re-added after clear(), or the first three articles
                // would be bound as header, tools and rescue rows.
                newses.add(new News());
                newses.add(new News());
                newses.add(new News());
                newses.addAll(entity);
                adapter.notifyDataSetChanged();
                refreshLayout.endRefreshing();
                // The banner is loaded only after a successful news refresh, so a failed refresh
                // leaves the old banner in place.
                loadTop();
            }

            @Override
            public void onFailure(int code, String message) {
                // Shows a toast for the failed list; the existing list is kept unchanged.
                Toast.show("获取列表失败");
                refreshLayout.endRefreshing();
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取列表失败");
                refreshLayout.endRefreshing();
            }
        });
        Global.getHttpClient().send(request);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (view != null) {
                loadCoupon();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the reload while hidden; onHiddenChanged covers the case where it is shown later.
        if (!isHidden()) {
            loadCoupon();
        }
    }

    /**
     * Requests the page after pageno. For example, after a refresh pageno is 0, so page 1 is asked
     * for; if it returns 10 articles they are appended and pageno becomes 1, and the next call
     * asks for page 2.
     */
    private void more() {
        Request request = new CBSUserRequest(YSUrl.getMainNewsUrl(pageno + 1, pagesize));
        request.setDecoder(new GsonDecoder(new TypeToken<List<News>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<News>>() {
            @Override
            public void onSuccess(List<News> entity) {
                // An empty page means no more articles: pageno stays the same so a later pull asks
                // for the same page again, and a toast tells the user.
                if (entity.size() == 0) {
                    refreshLayout.endLoadingMore();
                    Toast.show("没有更多文章了");
                } else {
                    // pageno advances only here, after a successful non-empty response, so
                    // failures and empty pages retry the same page.
                    pageno++;
                    newses.addAll(entity);
                    adapter.notifyDataSetChanged();
                    refreshLayout.endLoadingMore();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.show("获取数据失败");
                // The load-more footer must always be ended, including on failure, or the layout
                // stays in its loading state.
                refreshLayout.endLoadingMore();
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取数据失败");
                refreshLayout.endLoadingMore();
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Loads banner entries and keeps only the first six. For example, a response of 9 entries
     * fills topList with entries 0 to 5, while a response of 4 keeps all 4. It then rebinds only
     * row 0.
     */
    private void loadTop() {
        Request request = new CBSUserRequest(YSUrl.getMainTopUrl());
        request.setDecoder(new GsonDecoder(new TypeToken<List<MainTop>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<MainTop>>() {
            @Override
            public void onSuccess(List<MainTop> entity) {
                // Cleared before refilling so a reload replaces the old banner instead of growing
                // it.
                topList.clear();
                if (entity.size() > 6) {
                    for (int i = 0; i < 6; i++) {
                        topList.add(entity.get(i));
                    }
                } else {
                    topList.addAll(entity);
                }
                adapter.notifyItemChanged(0);
            }

            @Override
            public void onFailure(int code, String message) {
                // A banner failure only shows a toast; the previous topList and header stay as
                // they were.
                Toast.show("获取置顶列表失败");
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                Toast.show("获取置顶列表失败");
            }
        });
        Global.getHttpClient().send(request);
    }

    /**
     * Updates couponCount and rebinds row 2. When no user is logged in it shows 0 without a
     * request; otherwise it fetches the coupons and counts the usable ones. Nothing happens until
     * the fragment's view has been created.
     */
    private void loadCoupon() {
        if (view != null) {
            if (UserModule.getUser() == null) {
                couponCount = 0;
                if (adapter != null) {
                    // The adapter null check lets this run before onCreateView has built the
                    // adapter.
                    adapter.notifyItemChanged(2);
                }
            } else {
                Request request = new CBSUserRequest(YSUrl.getCouponUrl());
                request.setDecoder(new GsonDecoder(new TypeToken<List<Coupon>>() {
                }.getType()));
                request.setResponseHandler(new SimpleResponseHandler<List<Coupon>>() {
                    @Override
                    public void onSuccess(List<Coupon> entity) {
                        // count unused coupons that are currently within their validity period
                        List<Coupon> enable = new ArrayList<>();
                        for (Coupon coupon : entity) {
                            if (coupon.getStatus() == CouponStatusType.UnUsed.getValue()) {
                                double time = S.getTimeStamp();
                                if (coupon.getDeadtime() > time && time > coupon.getEffecttime()) {
                                    enable.add(coupon);
                                }
                            }
                        }
                        couponCount = enable.size();
                        adapter.notifyItemChanged(2);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                    }

                    @Override
                    public void onException(Request request, Exception e) {
                        super.onException(request, e);
                    }
                });
                Global.getHttpClient().send(request);
            }
        }
    }

    /**
     * Row for one article at positions 3 and later. Every instance shares newsClickListener, which
     * reads the News stored in the row's tag during binding.
     */
    private class NewsHolder extends RecyclerView.ViewHolder {
        private FrameLayout frameLayout;
        private LinearLayout discountView;
        private TextView titleView;
        private TextView subtitleView;
        private ImageView imageView;
        private TextView countView;

        public NewsHolder(View itemView) {
            super(itemView);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.item_main_main_news);
            discountView = (LinearLayout) itemView.findViewById(R.id.item_main_main_news_discount);
            titleView = (TextView) itemView.findViewById(R.id.item_main_main_news_title);
            subtitleView = (TextView) itemView.findViewById(R.id.item_main_main_news_subtitle);
            imageView = (ImageView) itemView.findViewById(R.id.item_main_main_news_image);
            countView = (TextView) itemView.findViewById(R.id.item_main_main_news_count);
            itemView.setOnClickListener(newsClickListener);
        }
    }

    /**
     * Fixed row at position 1 with five service tiles. Each tile clears OrderCache, then opens
     * OrderBespeakActivity with a different BusinessType value under the "business" extra.
     * Launching goes through UserModuleUI.startActivity with the fragment's CBS activity rather
     * than the plain startActivity.
     */
    private class ToolsHolder extends RecyclerView.ViewHolder {
        private FrameLayout crystalView;
        private FrameLayout filmView;
        private FrameLayout repairView;
        private FrameLayout maintenanceView;
        private FrameLayout refitView;

        public ToolsHolder(View itemView) {
            super(itemView);
            crystalView = (FrameLayout) itemView.findViewById(R.id.item_main_main_tools_platedcrystal);
            filmView = (FrameLayout) itemView.findViewById(R.id.item_main_main_tools_film);
            repairView = (FrameLayout) itemView.findViewById(R.id.item_main_main_tools_repair);
            maintenanceView = (FrameLayout) itemView.findViewById(R.id.item_main_main_tools_maintenance);
            refitView = (FrameLayout) itemView.findViewById(R.id.item_main_main_tools_refit);
            crystalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OrderCache.reset() runs before every booking launch, so each tile starts
                    // with fresh order state.
                    OrderCache.reset();
                    Intent intent = new Intent(getActivity(), OrderBespeakActivity.class);
                    intent.putExtra("business", BusinessType.Plated_Crystal.getValue());
                    UserModuleUI.startActivity(getCBSActivity(), intent);
                }
            });
            filmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderCache.reset();
                    Intent intent = new Intent(getActivity(), OrderBespeakActivity.class);
                    intent.putExtra("business", BusinessType.Auto_Film.getValue());
                    UserModuleUI.startActivity(getCBSActivity(), intent);
                }
            });
            repairView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderCache.reset();
                    Intent intent = new Intent(getActivity(), OrderBespeakActivity.class);
                    intent.putExtra("business", BusinessType.Repair.getValue());
                    UserModuleUI.startActivity(getCBSActivity(), intent);
                }
            });
            maintenanceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderCache.reset();
                    Intent intent = new Intent(getActivity(), OrderBespeakActivity.class);
                    intent.putExtra("business", BusinessType.Maintenance.getValue());
                    UserModuleUI.startActivity(getCBSActivity(), intent);
                }
            });
            refitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderCache.reset();
                    Intent intent = new Intent(getActivity(), OrderBespeakActivity.class);
                    intent.putExtra("business", BusinessType.Modified.getValue());
                    UserModuleUI.startActivity(getCBSActivity(), intent);
                }
            });
        }
    }

    /**
     * Fixed row at position 2 holding the coupon count and a rescue call button. The count text is
     * set in onBindViewHolder from couponCount.
     */
    private class RescueHolder extends RecyclerView.ViewHolder {
        private LinearLayout couponView;
        private LinearLayout rescueView;
        private TextView couponCountView;

        public RescueHolder(View itemView) {
            super(itemView);
            couponView = (LinearLayout) itemView.findViewById(R.id.item_main_main_rescue_coupon);
            rescueView = (LinearLayout) itemView.findViewById(R.id.item_main_main_rescue_rescue);
            couponCountView = (TextView) itemView.findViewById(R.id.item_main_main_rescue_coupon_count);
            couponView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the coupon list only when a user is logged in; otherwise the tap does
                    // nothing.
                    if (UserModule.getUser() != null) {
                        Intent intent = new Intent(getActivity(), CouponActivity.class);
                        startActivity(intent);
                    }
                }
            });
            rescueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The call is placed only after the user confirms in the dialog, which is
                    // dismissed first. ACTION_CALL dials directly instead of opening the dialer.
                    ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
                    dialogFragment.setOnConfirmListener(new ConfirmDialogFragment.OnConfirmListener() {
                        @Override
                        public void onConfirm(CBSDialogFragment dialogFragment) {
                            dialogFragment.dismiss();
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:15500000000"));
                            getActivity().startActivity(intent);
                        }
                    });
                    dialogFragment.setTitle("救援电话");
                    dialogFragment.setContent("是否拨打救援电话:15500000000");
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "rescue");
                }
            });
        }
    }

    /**
     * Maps list positions to row kinds: 0 is the banner header, 1 the tools row, 2 the rescue row,
     * and every later position a news row. Binding reads the outer fields directly instead of the
     * data it is given.
     */
    private class MainAdapter extends RecyclerView.Adapter {
        private List<News> data;
        private LayoutInflater inflater;

        public MainAdapter(List<News> data) {
            inflater = getActivity().getLayoutInflater();
            this.data = data;
        }

        @Override
        public int getItemViewType(int position) {
            int type;
            if (position == 0) {
                type = 0;
            } else if (position == 1) {
                type = 1;
            } else if (position == 2) {
                type = 2;
            } else {
                type = 3;
            }
            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.listitem_main_main_header, parent, false);
                holder = new TopHolder(view);
            } else if (viewType == 1) {
                View view = inflater.inflate(R.layout.listitem_main_main_tools, parent, false);
                holder = new ToolsHolder(view);
            } else if (viewType == 2) {
                View view = inflater.inflate(R.layout.listitem_main_main_rescue, parent, false);
                holder = new RescueHolder(view);
            } else {
                View view = inflater.inflate(R.layout.listitem_main_main_news, parent, false);
                holder = new NewsHolder(view);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header height is 1/2.5 of the list width; for example, a list 1080 pixels wide
            // gives a 432 pixel banner. Each rebind resets the banner pages from topList and
            // rebuilds the indicator dots.
            if (getItemViewType(position) == 0) {
                TopHolder topHolder = (TopHolder) holder;
                ViewGroup.LayoutParams params = topHolder.frameLayout.getLayoutParams();
                params.height = (int) ((float) (recyclerView.getWidth()) / 2.5);
                topHolder.frameLayout.setLayoutParams(params);
                topHolder.banner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
                    @Override
                    public NetworkImageHolderView createHolder() {
                        return new NetworkImageHolderView();
                    }
                }, topList);
                topHolder.setPoints(topList.size());
                if (topList.size() > 0) {
                    // The title label shows the first entry at bind time; later titles are set by
                    // the page change listener in TopHolder.
                    topHolder.topTitleView.setText(topList.get(0).getTitle());
                }
            } else if (getItemViewType(position) == 2) {
                RescueHolder rescueHolder = (RescueHolder) holder;
                // The tools row at type 1 needs no binding, since its tiles carry no data.
                rescueHolder.couponCountView.setText("" + couponCount);
            } else if (getItemViewType(position) == 3) {
                NewsHolder newsHolder = (NewsHolder) holder;
                ViewGroup.LayoutParams params = newsHolder.frameLayout.getLayoutParams();
                // A news image is (list width minus the margin_30dip dimension) divided by 2.5.
                // For example, a 1080 pixel list with that dimension at 60 pixels gives (1080 -
                // 60) / 2.5 = 408 pixels.
                params.height = (int) ((recyclerView.getWidth() - getResources().getDimension(R.dimen.margin_30dip)) / 2.5);
                newsHolder.frameLayout.setLayoutParams(params);
                // Reads newses by adapter position directly; this works because the three
                // placeholders keep indices and positions equal.
                News news = newses.get(position);
                newsHolder.titleView.setText(news.getTitle());
                newsHolder.subtitleView.setText(news.getSubtitle());
                Glide.with(MainFragment.this).load(QiniuPath.getNewsImagePath(news.getImage())).into(newsHolder.imageView);
                newsHolder.countView.setText(news.getCommentcount() + "");
                // The discount badge uses INVISIBLE rather than GONE, so the row layout is the
                // same whether or not it shows.
                if (news.getType() == NewsType.Discount.getValue()) {
                    newsHolder.discountView.setVisibility(View.VISIBLE);
                } else {
                    newsHolder.discountView.setVisibility(View.INVISIBLE);
                }
                // The tag is how newsClickListener finds which article was tapped.
                newsHolder.itemView.setTag(news);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Banner header row at position 0. It holds the ConvenientBanner, a title label and a row of
     * indicator dots; points mirrors the dot ImageViews added to pointViews in order.
     */
    private class TopHolder extends RecyclerView.ViewHolder {
        private FrameLayout frameLayout;
        private ConvenientBanner banner;
        private LinearLayout pointViews;
        private TextView topTitleView;

        private List<ImageView> points = new ArrayList<>();

        public TopHolder(View itemView) {
            super(itemView);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.item_main_main_top);
            banner = (ConvenientBanner) itemView.findViewById(R.id.convenientBanner);
            pointViews = (LinearLayout) itemView.findViewById(R.id.points);
            topTitleView = (TextView) itemView.findViewById(R.id.title);
            // Tapping a banner page opens the article detail only for entries of the Normal type,
            // passing contentid as the subjectId extra; other types ignore the tap.
            banner.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int i) {
                    MainTop mainTop = topList.get(i);
                    if (mainTop.getType() == MainTopType.Normal.getValue()) {
                        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
                        intent.putExtra("subjectId", mainTop.getContentid());
                        getActivity().startActivity(intent);
                    }
                }
            });
            banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The selected page index is used both for topList and for points, so both
                    // must have the same number of entries; setPoints(topList.size()) keeps them
                    // the same.
                    topTitleView.setText(topList.get(position).getTitle());
                    // Exactly one dot, the one at the selected index, gets the selected image; all
                    // others are reset.
                    for (int i = 0; i < points.size(); i++) {
                        if (i == position) {
                            points.get(i).setImageResource(R.mipmap.point_select_6);
                        } else {
                            points.get(i).setImageResource(R.mipmap.point_unselect_6);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        /**
         * Rebuilds the indicator from scratch, putting a fixed-width empty ImageView between dots
         * as a spacer. For example, with count 3, pointViews gets dot, spacer, dot, spacer, dot
         * (five children) while points holds only the three dots. The first dot starts selected
         * and a count of 0 leaves the row empty.
         */
        private void setPoints(int count) {
            pointViews.removeAllViews();
            points.clear();
            // One params object is shared by all spacers; its width is the margin_5dp dimension
            // and its height wraps content.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.margin_5dp), ViewGroup.LayoutParams.WRAP_CONTENT);
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setLayoutParams(params);
                    pointViews.addView(imageView);
                }
                ImageView imageView = new ImageView(getActivity());
                if (i == 0) {
                    imageView.setImageResource(R.mipmap.point_select_6);
                } else {
                    imageView.setImageResource(R.mipmap.point_unselect_6);
                }
                pointViews.addView(imageView);
                points.add(imageView);
            }
        }
    }

    /**
     * Shared by every NewsHolder. The tag check skips rows that were never bound, and the tag's id
     * becomes the subjectId extra for the detail screen.
     */
    private View.OnClickListener newsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                News news = (News) v.getTag();
                Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
                intent.putExtra("subjectId", news.getId());
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * Page view for the banner. The creator in onBindViewHolder makes one instance per page;
     * createView builds the ImageView that UpdateUI later fills, so createView must run first.
     */
    public class NetworkImageHolderView implements Holder<MainTop> {
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, MainTop data) {
            // The image path comes from QiniuPath using the entry's image field, and Glide loads
            // it into this page's own ImageView.
            Glide.with(context).load(QiniuPath.getMainTopImagePath(data.getImage())).into(imageView);
        }
    }


}
