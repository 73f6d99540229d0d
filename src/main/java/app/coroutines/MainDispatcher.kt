/*
 * Declares a sealed coroutine dispatcher type for the main thread that also supports delays.
 */
package app.coroutines

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

@OptIn(InternalCoroutinesApi::class)
public sealed class MainDispatcher : MainCoroutineDispatcher(), Delay
