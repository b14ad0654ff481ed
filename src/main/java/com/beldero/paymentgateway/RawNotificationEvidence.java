package com.beldero.paymentgateway;

/** The text of one notification as a parser reads it. */
public final class RawNotificationEvidence {
    private final String title;
    private final String text;
    private final String bigText;
    private final long postTimeMillis;

    public RawNotificationEvidence(String title, String text, String bigText, long postTimeMillis) {
        this.title = title;
        this.text = text;
        this.bigText = bigText;
        this.postTimeMillis = postTimeMillis;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getBigText() {
        return bigText;
    }

    public long getPostTimeMillis() {
        return postTimeMillis;
    }
}
