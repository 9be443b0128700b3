/*
 * Collects the string codes used in an evaluation config: category names, text prefixes, age
 * groups, school grades and threshold levels, which EvaluateImpl picks from integer indices.
 */
package com.fenrorex.iflytek.websocket.evaluate

object EvalConstants{
    const val CATEGORY_SYLLABLE = "read_syllable"

    const val CATEGORY_WORD = "read_word"

    const val CATEGORY_SENTENCE = "read_sentence"

    const val CATEGORY_CHAPTER = "read_chapter"

    /**
     * Both prefixes end in a newline, so text appended after them starts on its own line.
     */
    const val PREFIX_WORD: String = "[word]\n"

    const val PREFIX_CONTENT: String = "[content]\n"

    /**
     * 成人组
     */
    const val GROUP_ADULT = "adult"
    /**
     * 青年组
     */
    const val GROUP_YOUTH = "youth"
    /**
     * 儿童组
     */
    const val GROUP_PUPIL = "pupil"

    const val GRADE_JUNIOR = "junior" //低年级组

    const val GRADE_MIDDLE = "middle" //中年级组

    const val GRADE_SENIOR = "senior" //高年级组

    /**
     * EvaluateImpl maps indices 0, 1 and 2 to these three values and falls back to easy for any
     * other index.
     */
    const val THRESHOLD_EASY = "easy"

    const val THRESHOLD_COMMON = "common"

    const val THRESHOLD_HARD = "hard"
}
