/*
 * Collects HttpConnectionResult objects in the order they are added. getResults returns the live
 * list, not a copy, so a caller's changes show up here.
 */
package app.speedtest

import app.speedtest.timing.HttpConnectionResult

internal class ConnectionResultList {

    private val _results: ArrayList<HttpConnectionResult> = ArrayList(5)

    fun getResults(): MutableList<HttpConnectionResult> {
        return _results
    }

    fun addResult(result: HttpConnectionResult) {
        _results.add(result)
    }
}
