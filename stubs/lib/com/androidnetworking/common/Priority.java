// Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves here:
// the request priority the app names. OkHttp's dispatcher runs requests in the order they come.
package com.androidnetworking.common;

/**
 * Only HIGH exists here, unlike the library's Priority, which also has LOW, MEDIUM and IMMEDIATE.
 */
public enum Priority {
    HIGH
}
