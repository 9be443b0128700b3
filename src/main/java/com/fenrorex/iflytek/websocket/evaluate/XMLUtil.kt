/*
 * Turns the evaluation service's result XML into Chinese or English score objects. Both parse
 * functions go through read, which parses the bytes, walks xml_result, then the category element,
 * then rec_paper, then its first child element, and maps that element's score attributes. Any
 * failure along the way, from malformed XML to a path that isn't there or a score that isn't a
 * number, gives null instead of throwing.
 */
package com.fenrorex.iflytek.websocket.evaluate

import com.fenrorex.universal.entity.eval.EvalResultCN
import com.fenrorex.universal.entity.eval.EvalResultEN
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Reads the evaluation XML: the score attributes of xml_result/<category>/rec_paper/<first element>.
 * Null when the XML can't be read that way.
 */
object XMLUtil {

    /**
     * Maps the five Chinese scores: total, phone, tone, fluency and integrity.
     */
    fun parseEvalCN(category: String, bytes: ByteArray): EvalResultCN? = read(category, bytes) {
        EvalResultCN().apply {
            totalScore = it.score("total_score")
            phoneScore = it.score("phone_score")
            toneScore = it.score("tone_score")
            fluencyScore = it.score("fluency_score")
            integrityScore = it.score("integrity_score")
        }
    }

    /**
     * Maps the five English scores: total, accuracy, fluency, integrity and standard.
     */
    fun parseEvalEN(category: String, bytes: ByteArray): EvalResultEN? = read(category, bytes) {
        EvalResultEN().apply {
            totalScore = it.score("total_score")
            accuracyScore = it.score("accuracy_score")
            fluencyScore = it.score("fluency_score")
            integrityScore = it.score("integrity_score")
            standardScore = it.score("standard_score")
        }
    }

    /**
     * The mapper runs only when the path is found. Any exception, whether from the parser or from
     * a score, is printed and turned into null.
     */
    private fun <T> read(category: String, bytes: ByteArray, result: (Element) -> T): T? {
        return try {
            readPaper(category, bytes)?.let(result)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun readPaper(category: String, bytes: ByteArray): Element? {
        // The default factory is not namespace-aware, so the tag names below are matched as
        // written.
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ByteArrayInputStream(bytes)).documentElement
        // The root must be xml_result. Otherwise the result is null without an exception.
        if (root.tagName != "xml_result") return null
        // A category that isn't there gives null: read_word against
        // "<xml_result><read_sentence/></xml_result>" finds no read_word child.
        val paper = root.child(category)?.child("rec_paper") ?: return null
        // Takes the first element under rec_paper whatever its name, and its attributes hold the
        // scores.
        return paper.child(null)
    }

    /** The first child element with the given name, or the first of any name when it is null. */
    private fun Element.child(name: String?): Element? {
        // Walks only direct children and skips text nodes such as whitespace between tags.
        var node = firstChild
        while (node != null) {
            if (node is Element && (name == null || node.tagName == name)) return node
            node = node.nextSibling
        }
        return null
    }

    /**
     * A missing attribute reads as an empty string, which toFloat rejects. The exception reaches
     * read and the whole result becomes null.
     */
    private fun Element.score(name: String): Float = getAttribute(name).toFloat()
}
