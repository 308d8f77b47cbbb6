/*
 * Stand-in for the Fast Android Networking library, which no registry serves: only the members
 * that this app calls, doing real HTTP GET requests.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
