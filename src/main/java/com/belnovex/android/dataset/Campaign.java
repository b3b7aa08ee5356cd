/*
 * Serializable holder for one campaign: its idx, title, start and end dates as strings, and its
 * message list. The constants are key names; FPPushStylePopup uses IDX to read the campaign idx
 * from its arguments.
 */
package com.belnovex.android.dataset;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <pre>
 * 설명		: 캠페인 정보
 * </pre>
 */
public class Campaign implements Serializable {


    public static final String CAMPAIGNS = "campaigns";

    public static final String IDX = "c_idx";
    public static final String TITLE = "c_title";
    public static final String START_DATE = "c_start_date";
    public static final String END_DATE = "c_end_date";

    public String idx;
    public String title;
    /**
     * Dates are kept as strings and are not parsed or compared here.
     */
    public String startDate;
    public String endDate;

    /**
     * Null until setCampMessage is called; the getter hands back this same list, so changes made
     * through it show in the campaign.
     */
    public ArrayList<CampaignMessage> campMessage;

    public ArrayList<CampaignMessage> getCampMessage() {
        return campMessage;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getIdx() {
        return idx;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getTitle() {
        return title;
    }

    public void setCampMessage(ArrayList<CampaignMessage> campMessage) {
        this.campMessage = campMessage;
    }


    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }


    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
