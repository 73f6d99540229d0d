/*
 * Passes tour start and stop requests straight through to StartService and StopService, which are
 * created by default unless others are passed in.
 */
package tour.service

import android.content.Context
import app.model.Tour
import app.service.StartService
import app.service.StopService

class TourServiceController(
    private val startService: StartService = StartService(),
    private val stopService: StopService = StopService()
) {
    fun startTour(context: Context, tour: Tour) {
        startService.start(context, tour)
    }


    fun stopTour(context: Context) {
        stopService.stop(context)
    }
}
