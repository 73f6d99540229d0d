/*
 * Contract for a stream telling whether a tour's game is finished.
 */
package zentavan

import kotlinx.coroutines.flow.Flow

interface HasFinishedGame {
    fun hasFinished(tourId: Int): Flow<Boolean>
}
