/*
 * Functional contract that callers invoke like a function to obtain a list of sights.
 */
package sights.usecase

import app.model.Sight

fun interface SightsSource {
    operator fun invoke(): List<Sight>
}
