/*
 * Shows the user's coupons in a pull-to-refresh list, either for browsing (no "business" extra) or
 * for picking one coupon for a given business. loadCoupon fetches the coupons, sorts them into
 * groups against the reference time `date`, and refills the list shared with Adapter, where index
 * 0 is a blank Coupon standing for the explain header. Adapter picks one of eight row view types
 * from each coupon's type, status and time window. Only usable rows carry their Coupon as the view
 * tag, and CouponHolder's click handler acts on that tag.
 */
package com.renvivex.yusen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.renvivex.application.activity.CBSActivity;
import com.renvivex.applicationutils.Global;
import com.renvivex.module.user.network.CBSUserRequest;
import com.renvivex.network.Request;
import com.renvivex.network.SimpleResponseHandler;
import com.renvivex.network.decoder.GsonDecoder;
import com.renvivex.utils.F;
import com.renvivex.utils.S;
import com.renvivex.yusen.R;
import com.renvivex.yusen.entity.Coupon;
import com.renvivex.yusen.type.CouponStatusType;
import com.renvivex.yusen.type.CouponType;
import com.renvivex.yusen.url.YSUrl;
import com.renvivex.yusen.utils.OrderCache;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class CouponActivity extends CBSActivity {

    /**
     * View types for coupon rows: 0–3 for cash coupons and 4–7 for the other kinds, each split
     * into used, past deadline, usable and not yet usable. They stay apart from -1, which the
     * Adapter uses for the explain header, and each one maps to its own layout in
     * onCreateViewHolder.
     */
    private final static int cashUsed = 0;
    private final static int cashTimeout = 1;
    private final static int cashEnable = 2;
    private final static int cashUnable = 3;

    private final static int businessUsed = 4;
    private final static int businessTimeout = 5;
    private final static int businessEnable = 6;
    private final static int businessUnable = 7;

    private BGARefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private Adapter adapter;
    /**
     * Shared by reference with the Adapter, so loadCoupon must refill this list in place (clear,
     * then add) and not replace it. Index 0 holds a blank Coupon for the header row, both after
     * onCreate and after every successful load.
     */
    private List<Coupon> coupons = new ArrayList<>();
    /**
     * Below zero means browse mode; any other value is the business id a coupon is being picked
     * for, and it changes grouping, view types, binding and click handling.
     */
    private int business = -1;
    /**
     * Reference time for every effecttime and deadtime comparison in this class; it comes from the
     * "date" extra, so a caller can judge coupons against a moment of its choosing.
     */
    private int date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon);

        // Both extras are optional: a missing "business" keeps -1 (browse mode), and a missing or
        // non-positive "date" falls back to S.getTimeStamp().
        business = getIntent().getIntExtra("business", -1);
        date = getIntent().getIntExtra("date", 0);
        if (date <= 0) {
            date = (int) S.getTimeStamp();
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // placeholder for the explain header at position 0
        coupons.add(new Coupon());
        refreshLayout = (BGARefreshLayout) findViewById(R.id.coupon_refresh);
        refreshLayout.setDelegate(new BGARefreshLayout.BGARefreshLayoutDelegate() {
            @Override
            public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout bgaRefreshLayout) {
                loadCoupon();
            }

            @Override
            public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout bgaRefreshLayout) {
                // Returning false declines load-more, so the list reloads only through
                // pull-to-refresh and the first call in onCreate.
                return false;
            }
        });
        refreshLayout.setRefreshViewHolder(new BGANormalRefreshViewHolder(this, false));
        recyclerView = (RecyclerView) findViewById(R.id.coupon_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new Adapter(coupons);
        recyclerView.setAdapter(adapter);

        // First fetch; until it answers, the list holds only the header row.
        loadCoupon();
    }

    /**
     * Sends one request for the user's coupons, decodes the JSON array into List<Coupon> with
     * Gson, and lets the handler rebuild the shared list. Each pull-to-refresh calls this again.
     */
    private void loadCoupon() {
        Request request = new CBSUserRequest(YSUrl.getCouponUrl());
        request.setDecoder(new GsonDecoder(new TypeToken<List<Coupon>>() {
        }.getType()));
        request.setResponseHandler(new SimpleResponseHandler<List<Coupon>>() {
            @Override
            public void onSuccess(List<Coupon> entity) {
                // Clearing also drops the header placeholder, which both branches below add back
                // before any coupon so that position 0 stays the explain row.
                coupons.clear();

                // Browse mode keeps every coupon in three groups, shown usable first, then not yet
                // effective, then used or expired. Example with date = 1000, all unused:
                // effecttime 1200 is not yet effective; effecttime 900 with deadtime 1500 is
                // usable; effecttime 900 with deadtime 1000 is expired, because deadtime must be
                // strictly later than date.
                if (business < 0) {
                    List<Coupon> usableCoupons = new ArrayList<>();
                    List<Coupon> notYetEffectiveCoupons = new ArrayList<>();
                    List<Coupon> usedOrExpiredCoupons = new ArrayList<>();

                    for (Coupon c : entity) {
                        if (c.getStatus() == CouponStatusType.UnUsed.getValue()) {
                            if (c.getEffecttime() > date) {
                                notYetEffectiveCoupons.add(c);
                            } else {
                                if (c.getDeadtime() > date) {
                                    usableCoupons.add(c);
                                } else {
                                    usedOrExpiredCoupons.add(c);
                                }
                            }
                        } else {
                            usedOrExpiredCoupons.add(c);
                        }
                    }

                    coupons.add(new Coupon());
                    coupons.addAll(usableCoupons);
                    coupons.addAll(notYetEffectiveCoupons);
                    coupons.addAll(usedOrExpiredCoupons);
                } else {
                    // Pick mode keeps only unused coupons that have not reached their deadtime,
                    // and drops used and expired ones. Coupons usable now for this business come
                    // first; all others follow in server order.
                    List<Coupon> businessCoupons = new ArrayList<>();
                    List<Coupon> otherCoupons = new ArrayList<>();

                    for (Coupon c : entity) {
                        if (c.getStatus() == CouponStatusType.UnUsed.getValue() && c.getEffecttime() <= date && c.getDeadtime() > date) {
                            if (c.getBusiness() == business) {
                                businessCoupons.add(c);
                            } else {
                                otherCoupons.add(c);
                            }
                        } else if (c.getStatus() == CouponStatusType.UnUsed.getValue() && c.getDeadtime() > date) {
                            otherCoupons.add(c);
                        }
                    }

                    coupons.add(new Coupon());
                    coupons.addAll(businessCoupons);

                    coupons.addAll(otherCoupons);
                }

                // The adapter holds this same list, so a notify is enough to redraw it;
                // endRefreshing stops the indicator for both pulled refreshes and the first load.
                adapter.notifyDataSetChanged();
                refreshLayout.endRefreshing();
            }

            @Override
            public void onFailure(int code, String message) {
                // On failure the previous rows stay on screen; only the refresh indicator is
                // stopped.
                refreshLayout.endRefreshing();
            }

            @Override
            public void onException(Request request, Exception e) {
                super.onException(request, e);
                refreshLayout.endRefreshing();
            }
        });
        Global.getHttpClient().send(request);
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The constructor overwrites this with the activity's list, so both names refer to one
         * object.
         */
        private List<Coupon> coupons = new ArrayList<>();

        public Adapter(List<Coupon> coupons) {
            this.coupons = coupons;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 gives -1 for the explain header. In pick mode only the usable and
            // unusable types come out: a row is usable only if it matches the business and lies
            // inside its time window.
            int type = -1;

            if (position == 0) {
                type = -1;
            } else {
                Coupon coupon = coupons.get(position);

                // In browse mode the checks run in order: used, then past deadtime, then before
                // effecttime, else usable. A coupon whose deadtime equals `date` counts as expired,
                // as in the grouping of loadCoupon.
                if (business < 0) {
                    if (coupon.getType() == CouponType.Cash.getValue()) {
                        if (coupon.getStatus() == CouponStatusType.Used.getValue()) {
                            type = cashUsed;
                        } else if (date >= coupon.getDeadtime()) {
                            type = cashTimeout;
                        } else if (date < coupon.getEffecttime()) {
                            type = cashUnable;
                        } else {
                            type = cashEnable;
                        }
                    } else {
                        if (coupon.getStatus() == CouponStatusType.Used.getValue()) {
                            type = businessUsed;
                        } else if (date >= coupon.getDeadtime()) {
                            type = businessTimeout;
                        } else if (date < coupon.getEffecttime()) {
                            type = businessUnable;
                        } else {
                            type = businessEnable;
                        }
                    }
                } else {
                    // No status check is made here because in pick mode loadCoupon keeps only
                    // unused coupons. A usable coupon of another business still gets the unusable
                    // style.
                    if (coupon.getBusiness() == business && coupon.getEffecttime() <= date && coupon.getDeadtime() > date) {
                        if (coupon.getType() == CouponType.Cash.getValue()) {
                            type = cashEnable;
                        } else {
                            type = businessEnable;
                        }
                    } else {
                        if (coupon.getType() == CouponType.Cash.getValue()) {
                            type = cashUnable;
                        } else {
                            type = businessUnable;
                        }
                    }
                }
            }

            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;

            if (viewType == -1) {
                View v = getLayoutInflater().inflate(R.layout.listitem_coupon_explain, parent, false);
                holder = new ExplainHolder(v);
            } else {
                View v;

                if (viewType == cashUsed) {
                    v = getLayoutInflater().inflate(R.layout.listitem_coupon_cash_used, parent, false);
                } else if (viewType == cashTimeout) {
                    v = getLayoutInflater().inflate(R.layout.listitem_coupon_cash_timeout, parent, false);
                } else if (viewType == cashEnable) {
                    v = getLayoutInflater().inflate(R.layout.listitem_coupon_cash_enable, parent, false);
                } else if (viewType == cashUnable) {
                    v = getLayoutInflater().inflate(R.layout.listitem_coupon_cash_unable, parent, false);
                } else if (viewType == businessUsed) {
                    v = getLayoutInflater().inflate(R.layout.listitem_coupon_business_used, parent, false);
                } else if (viewType == businessTimeout) {
                    v = getLayoutInflater().inflate(R.layout.listitem_coupon_business_timeout, parent, false);
                } else if (viewType == businessEnable) {
                    v = getLayoutInflater().inflate(R.layout.listitem_coupon_business_enable, parent, false);
                } else if (viewType == businessUnable) {
                    v = getLayoutInflater().inflate(R.layout.listitem_coupon_business_unable, parent, false);
                } else {
                    // Any unknown view type falls back to the used business layout, so every
                    // non-header type yields a CouponHolder.
                    v = getLayoutInflater().inflate(R.layout.listitem_coupon_business_used, parent, false);
                }

                holder = new CouponHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header row has no data to bind; its click handler is set once in ExplainHolder.
            if (position != 0) {
                CouponHolder couponHolder = (CouponHolder) holder;
                Coupon coupon = coupons.get(position);

                couponHolder.nameView.setText(coupon.getName());
                // Cash coupons show their denomination; any other type shows its description text
                // in the same view.
                if (coupon.getType() == CouponType.Cash.getValue()) {
                    couponHolder.cashView.setText("" + coupon.getDenomination());
                } else {
                    couponHolder.cashView.setText(coupon.getDesc());
                }
                couponHolder.timeView.setText(String.format("有效期: %s 至 %s ", F.Date.format(coupon.getEffecttime(), "yyyy-MM-dd"), F.Date.format(coupon.getDeadtime(), "yyyy-MM-dd")));
                // Browse mode reveals the use button on usable rows. RecyclerView reuses a holder
                // only for rows of the same view type, and usable rows have their own layouts, so
                // no branch hides the button again.
                if (business < 0) {
                    if (getItemViewType(position) == cashEnable || getItemViewType(position) == businessEnable) {
                        couponHolder.useView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Pick mode marks the row whose id equals the coupon already stored in
                    // OrderCache. The mark is switched both ways because one holder can be rebound
                    // to a different coupon.
                    if (OrderCache.getCoupon() != null && coupon.getId() == OrderCache.getCoupon().getId()) {
                        couponHolder.checkView.setVisibility(View.VISIBLE);
                    } else {
                        couponHolder.checkView.setVisibility(View.GONE);
                    }
                }

                // CouponHolder's click handler reads this tag. Only usable rows carry their
                // Coupon; every other row is reset to null, so a recycled holder cannot keep an
                // old coupon and stay clickable.
                if (getItemViewType(position) == cashEnable || getItemViewType(position) == businessEnable) {
                    holder.itemView.setTag(coupon);
                } else {
                    holder.itemView.setTag(null);
                }
            }
        }

        @Override
        public int getItemCount() {
            return coupons.size();
        }
    }

    /**
     * Header row: a tap opens CouponExplainActivity.
     */
    private class ExplainHolder extends RecyclerView.ViewHolder {
        public ExplainHolder(View itemView) {
            super(itemView);

            LinearLayout explainView = (LinearLayout) itemView.findViewById(R.id.item_explain);
            explainView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CouponActivity.this, CouponExplainActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    private class CouponHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView cashView;
        public TextView timeView;
        public LinearLayout useView;
        public ImageView checkView;

        public CouponHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.item_name);
            cashView = (TextView) itemView.findViewById(R.id.item_cash);
            timeView = (TextView) itemView.findViewById(R.id.item_time);
            useView = (LinearLayout) itemView.findViewById(R.id.item_use);
            checkView = (ImageView) itemView.findViewById(R.id.item_check);

            // Set once per holder, the listener reads the coupon from the view tag at click time,
            // so it acts on whatever row is bound then. A null tag (a row that is not usable)
            // makes the tap do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Coupon coupon = (Coupon) v.getTag();

                    if (coupon != null) {
                        // Browse mode starts a new order: OrderCache is reset, then given this
                        // coupon, and OrderBespeakActivity opens for the coupon's business while
                        // this screen stays open.
                        if (business < 0) {
                            OrderCache.reset();
                            OrderCache.setCoupon(coupon);

                            Intent intent = new Intent(CouponActivity.this, OrderBespeakActivity.class);
                            intent.putExtra("business", coupon.getBusiness());
                            startActivity(intent);
                        } else {
                            // Pick mode hands the choice back through OrderCache and not through
                            // the result Intent; the caller receives only RESULT_OK.
                            OrderCache.setCoupon(coupon);
                            setResult(RESULT_OK);
                            finish();
                        }
                    }
                }
            });
        }
    }
}
