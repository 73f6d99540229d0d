package app.coroutines

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Sealed, so every main dispatcher subclass lives in this module and supports delays.
 */
public sealed class MainDispatcher : MainCoroutineDispatcher(), Delay
