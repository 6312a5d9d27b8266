/*
 * Fetches the people list by GET, 30 rows per request, filtered by gender and, after
 * setCoordinate, by latitude and longitude. The rows are cached under "main_list".
 */
package me.data;

import java.util.Dictionary;

public class MainList extends SingleApiList {
    /**
     * Static fields, so every instance builds its query from the same filter.
     */
    private static int gender = 0;
    private static double lat = 0f;
    private static double lng = 0f;
    private static boolean hav_cover = false;

    protected StringBuffer getAPI(int command_id) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("/find/peopleList.json?&auth_token=&num=").append(30);
        // Coordinates are sent only after setCoordinate, and once that flag is set it stays true.
        if (hav_cover) {
            buffer.append("&lat=").append(lat);
            buffer.append("&lng=").append(lng);
        }
        buffer.append("&gender=").append(gender);
        return buffer;
    }

    protected boolean usePostRequest() {
        return false;
    }

    protected String getCacheKey() {
        return "main_list";
    }

    protected void updatePostBody(Dictionary<String, Object> post_body, int command_id) {

    }

    public static int getGender() {
        return MainList.gender;
    }

    public static void setGender(int gender) {
        MainList.gender = gender;
    }

    public static void setCoordinate(double lat, double lng) {
        MainList.lat = lat;
        MainList.lng = lng;
        MainList.hav_cover = true;
    }
}
