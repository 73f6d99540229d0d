package state

import kotlinx.coroutines.flow.MutableStateFlow

/** Makes observable values: a state that keeps its latest value and tells collectors of each new one. */
object StateHolders {
    fun <T> create(initial: T): MutableStateFlow<T> = MutableStateFlow(initial)
}

/** Sets the state's value, which its collectors then receive. */
fun <T> MutableStateFlow<T>.emitValue(value: T) {
    this.value = value
}
