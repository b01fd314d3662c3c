/*
 * Plain holder of public fields, with no logic of its own, that NotificationDisplayManager reads
 * to build a notification.
 */
package com.melletia.plugin.push;

/**
 * What NotificationDisplayManager shows in one notification.
 */
public class NotificationDisplayData {
    public int id;
    public boolean isSpecial;
    public String dataPayload;
    public String title;
    public String text;
    public String iconRes;
    public String textColor;
    public String soundResPath;
    public String titleColor;
    public String summaryText;
    public String backgroundImageUri;
    public String backgroundColor;
}
