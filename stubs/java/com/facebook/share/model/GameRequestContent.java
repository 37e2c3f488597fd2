// Stand-in for the Facebook SDK: the content of a game request (message, recipients, filters).
package com.facebook.share.model;

import java.util.List;

public class GameRequestContent {
    /**
     * Only APP_USERS exists in this stub, while the Facebook SDK's Filters also offers
     * APP_NON_USERS.
     */
    public enum Filters {
        APP_USERS
    }

    private final String message;
    private final List<String> recipients;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        recipients = builder.recipients;
        filters = builder.filters;
    }

    @Override
    public String toString() {
        return "{GameRequestContent: message: " + message + ", recipients: " + recipients
                + ", filters: " + filters + "}";
    }

    public static class Builder {
        private String message;
        private List<String> recipients;
        private Filters filters;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
