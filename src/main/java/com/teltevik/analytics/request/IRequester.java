package com.teltevik.analytics.request;

/**
 * Sends request bodies to the analytics servers; each call returns whether the server accepted it.
 */
public interface IRequester {

    /** POSTs a batch (JSON) or, when airbreak, an Airbreak notice (XML) to url. */
    boolean send(String body, String url, boolean airbreak);

    /** PUTs a batch as a new object under the S3 address. */
    boolean sendAmazonS3(String body, String url);
}
