/*
 * Builds request URLs for the app's API by filling fixed path templates with the server host,
 * which is read from Global.getServerHost() on every call, and with numeric ids or paging values.
 * Some getters put query strings or id segments onto the formatted template by string
 * concatenation instead of format specifiers. Each template holds one %s for the host, and each %d
 * must get an int argument in order, or String.format throws.
 */
package com.renvivex.yusen.url;

import com.renvivex.applicationutils.Global;

public class YSUrl
{
    private static final String MainTopUrl = "%s/topic/api/v1/topics";
    /**
     * Two %d slots: the page number first, then the page size.
     */
    private static final String MainNewsUrl = "%s/news/api/v1/news?pageno=%d&pagesize=%d";
    private static final String NewsDetailUrl = "%s/news/api/v1/news/%d";
    /**
     * The second %s is filled with any string passed in, inserted verbatim.
     */
    private static final String NewsContentUrl = "%s/pages/news/%s";

    /**
     * "{uid}" is not a format specifier. String.format leaves it as literal text, so it stays in
     * the returned URL.
     */
    private static final String CouponUrl = "%s/yusen/api/v1/users/{uid}/coupons";
    private static final String CouponDetailUrl = "%s/yusen/api/v1/coupons/%d";
    private static final String OperatorsUrl = "%s/yusen/api/v1/operators";
    private static final String PromotionsUrl = "%s/yusen/api/v1/promotions";
    private static final String TipsUrl = "%s/yusen/api/v1/tips?business=%d";
    private static final String WeatherUrl =
            "%s/weather/api/v1/washingpoint";
    /**
     * Like CouponUrl, these user paths keep the literal "{uid}" text in the result; only %s and %d
     * are filled.
     */
    private static final String CarUrl = "%s/yusen/api/v1/users/{uid}/cars";
    private static final String CarChangeUrl = "%s/yusen/api/v1/users/{uid}/cars/%d";
    private static final String CarDetailUrl = "%s/yusen/api/v1/cars/%d";
    private static final String CarBrandsUrl = "%s/yusen/api/v1/carbrands";
    private static final String CarModelsUrl = "%s/yusen/api/v1/carbrands/%d/models";
    private static final String CarMaintainUrl = "%s/yusen/api/v1/cars/%d/maintenances";
    private static final String OrderUrl = "%s/yusen/api/v1/users/{uid}/orders";
    private static final String OrderDetailUrl = "%s/yusen/api/v1/orders/%d";


    public static String getMainTopUrl()
    {
        String serverHost = Global.getServerHost();
        return String.format(MainTopUrl, serverHost);
    }

    public static String getMainNewsUrl(int pageno, int pagesize)
    {
        String serverHost = Global.getServerHost();
        return String.format(MainNewsUrl, serverHost, pageno, pagesize);
    }

    public static String getNewsDetailUrl(int id)
    {
        String serverHost = Global.getServerHost();
        return String.format(NewsDetailUrl, serverHost, id);
    }

    public static String getCouponUrl()
    {
        String serverHost = Global.getServerHost();
        return String.format(CouponUrl, serverHost);
    }
    /**
     * The business value is added as a query parameter after formatting, for example
     * "H/yusen/api/v1/users/{uid}/coupons?business=3" for host "H".
     */
    public static String getCouponUrl(int business)
    {
        String serverHost = Global.getServerHost();
        return String.format(CouponUrl, serverHost) + "?business=" + business;
    }

    public static String getCouponDetailUrl(int id)
    {
        String serverHost = Global.getServerHost();
        return String.format(CouponDetailUrl, serverHost,id);
    }

    public static String getOperatorsUrl()
    {
        String serverHost = Global.getServerHost();
        return String.format(OperatorsUrl, serverHost);
    }
    /**
     * Operators have no template of their own for filtering or detail; both overloads add to the
     * base operators path.
     */
    public static String getOperatorsUrl(int business)
    {
        String serverHost = Global.getServerHost();
        return String.format(OperatorsUrl, serverHost) + "?business=" + business;
    }
    public static String getOperatorsDetailUrl(int id)
    {
        String serverHost = Global.getServerHost();
        // With host "H" and id 7 this gives "H/yusen/api/v1/operators/7".
        return String.format(OperatorsUrl, serverHost) + "/" + id;
    }

    public static String getPromotionsUrl()
    {
        String serverHost = Global.getServerHost();
        return String.format(PromotionsUrl, serverHost);
    }

    /**
     * Overload with one int: the value becomes an extra path segment, not a query parameter.
     */
    public static String getPromotionsUrl(int id)
    {
        String serverHost = Global.getServerHost();
        return String.format(PromotionsUrl, serverHost) + "/" + id;
    }

    /**
     * The query is added to the template before formatting, so both %d slots take business and
     * then time: business 2 and time 5 give "H/yusen/api/v1/promotions?business=2&time=5" for host
     * "H".
     */
    public static String getPromotionsUrl(int business, int time)
    {
        String serverHost = Global.getServerHost();
        return String.format(PromotionsUrl + "?business=%d&time=%d", serverHost, business, time);
    }

    public static String getTipsUrl(int business)
    {
        String serverHost = Global.getServerHost();
        return String.format(TipsUrl, serverHost, business);
    }

    public static String getWeatherUrl()
    {
        String serverHost = Global.getServerHost();
        return String.format(WeatherUrl, serverHost);
    }

    public static String getCarUrl()
    {
        String serverHost = Global.getServerHost();
        return String.format(CarUrl,serverHost);
    }

    /**
     * The car id fills the only %d; the "{uid}" segment before it stays as literal text.
     */
    public static String getCarChangeUrl(int carid)
    {
        String serverHost = Global.getServerHost();
        return String.format(CarChangeUrl,serverHost,carid);
    }

    public static String getCarDetailUrl(int carid)
    {
        String serverHost = Global.getServerHost();
        return String.format(CarDetailUrl,serverHost,carid);
    }

    public static String getCarBrandsUrl()
    {
        String serverHost = Global.getServerHost();
        return String.format(CarBrandsUrl,serverHost);
    }

    public static String getCarModelsUrl(int brandid)
    {
        String serverHost = Global.getServerHost();
        return String.format(CarModelsUrl,serverHost,brandid);
    }

    public static String getCarMaintainUrl(int carid)
    {
        String serverHost = Global.getServerHost();
        return String.format(CarMaintainUrl,serverHost,carid);
    }

    public static String getOrderUrl()
    {
        String serverHost = Global.getServerHost();
        return String.format(OrderUrl,serverHost);
    }

    public static String getOrderDetailUrl(int orderid)
    {
        String serverHost = Global.getServerHost();
        return String.format(OrderDetailUrl,serverHost,orderid);
    }

    /**
     * The argument is a path segment placed after "/pages/news/", not a full URL.
     */
    public static String getNewsContentUrl(String url)
    {
        String serverHost = Global.getServerHost();
        return String.format(NewsContentUrl,serverHost,url);
    }
}
