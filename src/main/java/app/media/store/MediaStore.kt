package app.media.store

import kotlinx.coroutines.flow.Flow

/** The ids of the sights the user has visited on a tour, now and after each change. */
interface MediaStore {
    operator fun invoke(): Flow<List<Int>>
}
