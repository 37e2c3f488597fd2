// Stand-in for the Facebook SDK: a Graph request's answer, its JSON object or its error;
// getRequestForPagedResults(NEXT) follows the JSON's paging.next URL.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    public enum PagingDirection {
        NEXT
    }

    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /** A GET of the paging.next URL with this request's token and no callback yet; null when there is none. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = jsonObject == null ? null : jsonObject.optJSONObject("paging");
        String next = paging == null ? "" : paging.optString("next");
        if (next.length() == 0) {
            return null;
        }
        return new GraphRequest(request.getAccessToken(), next, null, HttpMethod.GET, null);
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + (error != null ? error : jsonObject) + "}";
    }
}
