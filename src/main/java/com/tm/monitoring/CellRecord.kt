package com.tm.monitoring

/**
 * One cell the session saw: when, and its description.
 */
class CellRecord(val timestamp: Long, val cell: String)
