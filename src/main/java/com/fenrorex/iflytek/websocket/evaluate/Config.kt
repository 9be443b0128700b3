/*
 * Holds the settings of one evaluation session: language, session id, text and the string codes
 * for category, group, threshold and grade.
 */
package com.fenrorex.iflytek.websocket.evaluate

/**
 * The defaults apply only when an argument is omitted, and EvaluateImpl passes all seven.
 */
data class Config(val langId: Int,
                  val sessionId: Int,
                  val text: String,
                  val category: String = EvalConstants.CATEGORY_SENTENCE,
                  val group: String? = EvalConstants.GRADE_JUNIOR,
                  val threshold: String? = EvalConstants.THRESHOLD_COMMON,
                  val grade: String? = EvalConstants.GRADE_JUNIOR)
