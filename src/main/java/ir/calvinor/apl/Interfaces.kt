/*
 * Groups callback interfaces for delivering username and key values, token and cookie, both
 * together, and a load-more hook for adapters.
 */
package ir.calvinor.apl

class Interfaces {
    interface Time {
        fun timeReceived(username: String, key: String)
    }
    interface Token {
        fun tokenReceived(token: String, cookie: String)
    }
    interface TokenTime {
        fun tokenTimeReceived(token: String, cookie: String,
                              username: String, key: String, key2: String)
    }
    interface OnLoadMoreListener {
        fun onLoadMore()
    }

}
