package app.di

import android.content.Context
import app.connectivity.AndroidConnectivityCheck
import app.connectivity.GpsAndNetworkLocationCheck
import app.context.ContextHolder
import app.hotspot.SightListMapper
import app.hotspot.SightMapper
import app.hotspot.TourMapper
import app.legal.LegalHomeAcknowledger
import app.legal.LegalHomeFlagSetter
import app.legal.LegalHomeGate
import app.legal.PrivacyLinkItem
import app.legal.TermsLinkItem
import app.location.DefaultLocationClient
import app.map.viewmodel.SightMapViewModelFactory
import app.media.SightLookup
import app.media.cache.MediaCache
import app.media.store.MediaSearch
import app.media.store.MediaStore
import app.media.store.MediaStoreImpl
import app.media.store.SearchIndex
import app.media.store.SyncState
import app.network.HttpTransport
import app.model.Sight
import app.settings.flag.FlagReader
import app.settings.flag.FlagWriter
import app.sight.cache.SightCacheImpl
import app.sight.database.DatabaseProvider
import app.sight.database.LocalDataSource
import app.sight.selector.SightSelector
import app.start.InitialStartViewModelFactory
import app.tour.TourViewModelFactory
import app.tour.detail.TourDetailsViewModelFactory
import app.tour.geofence.TourGeofenceStarter
import app.tour.geofence2.DefaultTourGeofencingUseCase
import app.tour.geofence2.GeofencingTours
import app.tour.geofence2.HttpDataSource
import app.tour.geofence2.IsTourLockedUseCase
import app.tour.geofence2.TourBoundsCalculator
import app.tour.geofence2.UnlockedTours
import app.tour.repository.TourRepository
import app.tutorial.data.HasShownIntroductionTutorial
import app.tutorial.data.ScenarioRepository
import app.melrevio.TourDownloadsViewModelFactory
import app.viewmodel.GeofencingToursViewModelFactory
import app.viewmodel.SightsViewModelFactory
import app.viewmodel.ToursViewModelFactory
import billing.BillingManager
import billing.BillingSkuCache
import com.quadatec.futurehistory.FutureHistoryApplication
import com.quadatec.futurehistory.download.TourDownloader
import com.google.android.gms.location.LocationServices
import gameoverview.GameOverviewViewModelFactory
import gameoverview.RevokeConsentViewModelFactory
import zentavan.DiscoveredSightsUseCase
import zentavan.FinishedGameUseCase
import zentavan.FlavorHolder
import zentavan.GetDiscoveredSights
import zentavan.HasFinishedGame
import zentavan.SightChecker
import zentavan.SightMarkerUnvisited
import zentavan.SightMarkerVisited
import zentavan.SightResetAdapter
import zentavan.SightStatusAdapter
import zentavan.SightVisitAdapter
import zentavan.SuspendSightAdapter
import geofence.storage.VisitedSightsRepository
import hotspots.HotspotMapper
import hotspots.HotspotViewModelFactory
import legal.LegalViewModelFactory
import preferences.AnalyticsPreferences
import preferences.LegalPreferences
import sight.pager.SightViewModelFactory
import sights.usecase.ThumbnailCacheUseCase
import sights.usecase.ThumbnailLoaderUseCase
import sights.usecase.UnlockedSightsUseCase
import sights.usecase.VisibleSightsUseCase
import tours.store.TourCache
import tutorial.TutorialContent
import tutorial.TutorialPreferences
import tutorial.TutorialViewModelFactory

object DependencyFactory {

    /**
     * The third argument is positional after named ones. Kotlin only accepts that while it stays
     * in its declared position, so it must not be moved or reordered.
     */
    @JvmStatic
    fun createSyncQueue(application: FutureHistoryApplication) = SightViewModelFactory(
        repository = application.sightsManager, settings = application.settings, createApiClient(application)
    )

    /**
     * The mappers nest inside out: SightMapper feeds SightListMapper, which feeds TourMapper.
     */
    fun createRequestQueue() = TourMapper(mapper = SightListMapper(mapper = SightMapper()))

    /**
     * createApiClient is called twice here, so the factory and IsTourLockedUseCase each get the
     * result of a separate call.
     */
    @JvmStatic
    fun createPageLoader(application: FutureHistoryApplication, tourId: Int) = TourDetailsViewModelFactory(
        tourId = tourId,
        apiClient = createApiClient(application),
        billing = BillingManager.getInstance(application),
        hasShownIntroductionTutorial = HasShownIntroductionTutorial(createStorageProvider(context = application.applicationContext)),
        isTourLockedUseCase = IsTourLockedUseCase(
            context = ContextHolder(context = application.applicationContext),
            apiClient = createApiClient(application),
        ),
        ioDispatcher = createHttpClient(context = application),
    )

    @JvmStatic
    fun createApiAuthenticator(application: FutureHistoryApplication) = SightLookup(apiClient = createApiClient(application))

    @JvmStatic
    fun createDownloadManager(application: FutureHistoryApplication) = TourDownloadsViewModelFactory(
        settings = application.settings,
        apiClient = createApiClient(application),
        tourDownloader = TourDownloader(),
        billingSkuCache = BillingSkuCache,
    )

    /**
     * The factory and the tracker each call createMediaLoader, so they hold two different
     * UnlockedTours objects.
     */
    @JvmStatic
    fun createSyncService(application: FutureHistoryApplication) = GeofencingToursViewModelFactory(
        tracker = createTracker(application),
        mediaLoader = createMediaLoader(application),
    )

    /**
     * The application context is used because a long-lived use case should not keep an Activity
     * alive.
     */
    private fun createTracker(application: FutureHistoryApplication): DefaultTourGeofencingUseCase {
        val context = application.applicationContext
        return DefaultTourGeofencingUseCase(
            locationClient = createLocationProvider(applicationContext = context),
            geofencingTours = GeofencingTours(apiClient = createApiClient(application)),
            mediaLoader = createMediaLoader(application),
            boundsCalculator = TourBoundsCalculator(),
            ioDispatcher = createHttpClient(application),
        )
    }

    /**
     * These arguments are positional, so their order must match the parameter order of
     * TourRepository.create.
     */
    fun createApiClient(application: FutureHistoryApplication): TourRepository = TourRepository.create(
        TourCache(context = application.applicationContext),
        HttpTransport(),
        createRequestQueue(),
        application.settings,
        application.sightsManager,
    )

    /**
     * createPhotoRepository also builds its own DiscoveredSightsUseCase and its own
     * createApiClient result, separate from the apiClient passed above.
     */
    @JvmStatic
    fun createSightRepository(application: FutureHistoryApplication) =
        TourViewModelFactory(
            apiClient = createApiClient(application),
            settings = application.settings,
            mediaLoader = createMediaLoader(application),
            mediaRepository = createUserStore(context = application.applicationContext),
            geoCache = createSightDatabase(context = application.applicationContext),
            sightSyncer = createPhotoRepository(application = application),
        )

    private fun createHttpClient(context: Context) = HttpDataSource(context = ContextHolder(context = context))

    private fun createPrefsStore(context: Context) = AnalyticsPreferences(context = context)

    private fun createFileStore(context: Context) = LegalPreferences(context = context)

    /**
     * A new LocalDataSource is built for each selector. deadline is passed through unchanged.
     */
    @JvmStatic
    fun createSightSelector(context: Context, sight: Sight, sights: List<Sight>, deadline: Int) =
        SightSelector(sight = sight, sights = sights, deadline = deadline, adapter = SuspendSightAdapter(db = LocalDataSource(context = context)))

    private fun createSightCache(context: Context) = SightCacheImpl(db = createSightDatabase(context = context))

    @JvmStatic
    fun createFavoritesStore(context: Context) = TourGeofenceStarter(cache = createSightCache(context = context))

    private fun createMediaLoader(context: Context) = UnlockedTours(context = ContextHolder(context = context))

    @JvmStatic
    fun createThumbnailCache(context: Context) = FlagReader(prefs = createPrefsStore(context = context))

    /**
     * createSightDatabase, createUserStore and createSightStorage each wrap their own new
     * DatabaseProvider for the given context. The interface return types limit what callers can
     * reach.
     */
    private fun createSightDatabase(context: Context): SightChecker = SightStatusAdapter(db = DatabaseProvider(context = context))

    /**
     * This SyncState is new, so it is not the one held by createMediaSearch.
     * application.sightsManager fills three roles here: repository, filter source and cross-app
     * source.
     */
    @JvmStatic
    fun createSightsViewModel(application: FutureHistoryApplication) = SightsViewModelFactory(
        checkSightsUnlockedUseCase = UnlockedSightsUseCase(
            repository = application.sightsManager,
            context = ContextHolder(context = application.applicationContext),
            usernameProvider = createApiClient(application),
        ),
        sightFilterUseCase = VisibleSightsUseCase(crossApp = application.sightsManager),
        mediaStore = createMediaStore(application),
        sightsCrossApp = application.sightsManager,
        userStore = createFavoritesStore(context = application.applicationContext),
        syncState = SyncState(),
    )

    private fun createUserStore(context: Context): SightMarkerUnvisited = SightResetAdapter(db = DatabaseProvider(context = context))

    private fun createSightStorage(context: Context): SightMarkerVisited = SightVisitAdapter(db = DatabaseProvider(context = context))

    /**
     * The deadline argument is forwarded as sightId.
     */
    @JvmStatic
    fun createPhotoDownloader(application: FutureHistoryApplication, sight: Sight, deadline: Int) = SightMapViewModelFactory(
        apiClient = createApiClient(application),
        sightStorage = application.sightsManager,
        sight = sight,
        sightId = deadline,
    )

    /**
     * The triggerApiUpload argument becomes geoId. The cache and the visit adapter sit on separate
     * DatabaseProvider instances.
     */
    fun createRetryingLoader(context: Context, triggerApiUpload: Int) = RevokeConsentViewModelFactory(
        geoId = triggerApiUpload,
        cache = createSightCache(context = context),
        db = createSightStorage(context = context),
    )

    /**
     * The sequence argument becomes geoId. createSightGeoStore runs twice here, once directly and
     * once inside createPhotoRepository, which gives two DiscoveredSightsUseCase objects.
     */
    fun createSyncWorker(application: FutureHistoryApplication, sequence: Int) = GameOverviewViewModelFactory(
        geoId = sequence,
        apiClient = createApiClient(application),
        contextMessage = createSightGeoStore(application = application),
        cache = createSightCache(context = application.applicationContext),
        db = createSightDatabase(context = application.applicationContext),
        adapter = createUserStore(context = application.applicationContext),
        visitAdapter = createSightStorage(context = application.applicationContext),
        mediaRepository = createPhotoRepository(application = application),
    )

    fun createSightGeoStore(application: FutureHistoryApplication): GetDiscoveredSights = DiscoveredSightsUseCase(
        sightRepository = LocalDataSource(context = application.applicationContext),
        sightStorage = application.sightsManager
    )

    fun createMediaStore(application: FutureHistoryApplication): MediaStore = MediaStoreImpl(repository = VisitedSightsRepository(context = application.applicationContext))

    fun createPhotoRepository(application: FutureHistoryApplication): HasFinishedGame = FinishedGameUseCase(
        apiClient = createApiClient(application),
        updateSightTracker = createSightGeoStore(application = application),
    )

    /**
     * LegalHomeGate reads LegalPreferences, while createNotificationManager's flag setter writes
     * AnalyticsPreferences. Those are two separate preference stores.
     */
    fun createAnalyticsTracker(application: FutureHistoryApplication) = InitialStartViewModelFactory(
        settings = application.settings,
        legalHomeGate = LegalHomeGate(preferences = createFileStore(context = application.applicationContext)),
        apiClient = createApiClient(application),
        billing = BillingManager.getInstance(application)
    )

    /**
     * The tutorial repository and HasShownIntroductionTutorial in createPageLoader each get their
     * own TutorialPreferences instance.
     */
    fun createStorageProvider(context: Context) = TutorialPreferences(context = context)

    fun createScenarioPlayer(context: Context, scenario: TutorialContent) = TutorialViewModelFactory(
        repository = ScenarioRepository(storageProvider = createStorageProvider(context = context)),
        scenario = scenario,
    )

    fun createNotificationManager(context: Context) = LegalViewModelFactory(
        acknowledger = LegalHomeAcknowledger(preferences = createFileStore(context = context)),
        flagSetter = LegalHomeFlagSetter(prefs = createPrefsStore(context = context)),
        termsLinkItem = TermsLinkItem(context = context),
        privacyLinkItem = PrivacyLinkItem(context = context),
    )

    /**
     * This is public so callers outside the factory can build a location client too. Callers
     * should pass an application context, because all three checks keep the context they are
     * given.
     */
    fun createLocationProvider(applicationContext: Context) = DefaultLocationClient(
        connectivityCheck = AndroidConnectivityCheck(context = applicationContext),
        locationCheck = GpsAndNetworkLocationCheck(context = applicationContext),
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(applicationContext),
    )

    /**
     * The thumbnail cache and the thumbnail loader each wrap a different MediaCache instance.
     */
    fun createUploadService(application: FutureHistoryApplication) = ToursViewModelFactory(
        tourId = createApiClient(application),
        tourViewPager = application.sightsManager,
        thumbnailCache = ThumbnailCacheUseCase(cache = MediaCache(context = application.applicationContext)),
        thumbnailLoader = ThumbnailLoaderUseCase(loader = MediaCache(context = application.applicationContext)),
        toursCrossApp = VisibleSightsUseCase(crossApp = application.sightsManager),
        pageLoader = FlavorHolder(),
        sightResetAdapter = SightResetAdapter(db = DatabaseProvider(context = application.applicationContext)),
    )

    fun createSightViewModel(sight: Sight) = HotspotViewModelFactory(
        sight = sight,
        hotspotMapper = HotspotMapper(),
    )

    /**
     * FlagWriter and FlagReader from createThumbnailCache each wrap their own AnalyticsPreferences
     * built from the passed context.
     */
    fun createThumbnailLoader(context: Context) = FlagWriter(prefs = createPrefsStore(context = context))

    fun createMediaSearch(application: FutureHistoryApplication): SearchIndex = MediaSearch(
        repository = VisitedSightsRepository(context = application.applicationContext),
        syncState = SyncState(),
    )
}
