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
import app.media.store.MediaSearch
import app.media.store.MediaStore
import app.media.store.MediaStoreImpl
import app.media.store.SearchIndex
import app.media.store.SyncState
import app.network.HttpTransport
import app.model.Sight
import app.settings.flag.FlagReader
import app.settings.flag.FlagWriter
import geofencing.SightCacheImpl
import app.data.DatabaseProvider
import app.data.LocalDataSource
import app.sight.selector.SightSelector
import app.start.InitialStartViewModelFactory
import app.tour.TourViewModelFactory
import app.tour.detail.TourDetailsViewModelFactory
import app.tour.geofence.TourGeofenceStarter
import app.tour.geofence2.DefaultTourGeofencingUseCase
import app.tour.geofence2.GeofencingTours
import app.tour.geofence2.UnlockGeofencingTourUseCase
import app.tour.geofence2.IsTourLockedUseCase
import app.tour.geofence2.TourBoundsCalculator
import app.tour.geofence2.UnlockedTours
import app.tour.repository.TourRepository
import tutorial.HasShownIntroductionTutorial
import usecase.ScenarioRepository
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
import app.media.cache.MediaCache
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
        sightsManager = application.sightsManager, settings = application.settings, createApiClient(application)
    )

    /**
     * The mappers nest inside out: SightMapper feeds SightListMapper, which feeds TourMapper.
     */
    fun createRequestQueue() = TourMapper(sightDataListMapper = SightListMapper(mapper = SightMapper()))

    /**
     * createApiClient is called twice here; both calls return the one TourRepository.
     */
    @JvmStatic
    fun createPageLoader(application: FutureHistoryApplication, tourId: Int) = TourDetailsViewModelFactory(
        tourId = tourId,
        tourRepository = createApiClient(application),
        billingClient = BillingManager.getInstance(application),
        hasShownIntroductionTutorialUseCase = HasShownIntroductionTutorial(createStorageProvider(context = application.applicationContext)),
        isTourLockedUseCase = IsTourLockedUseCase(
            repository = ContextHolder(context = application.applicationContext),
            tourRepository = createApiClient(application),
        ),
        unlockGeofencingTourUseCase = createHttpClient(context = application),
    )

    @JvmStatic
    fun createApiAuthenticator(application: FutureHistoryApplication) = SightLookup(tourRepository = createApiClient(application))

    @JvmStatic
    fun createDownloadManager(application: FutureHistoryApplication) = TourDownloadsViewModelFactory(
        settings = application.settings,
        tourRepository = createApiClient(application),
        melreVioManager = TourDownloader(),
        billingDataSource = BillingSkuCache,
    )

    /**
     * The factory and the tracker each call createMediaLoader, so they hold two different
     * UnlockedTours objects.
     */
    @JvmStatic
    fun createSyncService(application: FutureHistoryApplication) = GeofencingToursViewModelFactory(
        tourGeofencingUseCase = createTracker(application),
        getUnlockedGeofencingToursUseCase = createMediaLoader(application),
    )

    /**
     * The application context is used because a long-lived use case should not keep an Activity
     * alive.
     */
    private fun createTracker(application: FutureHistoryApplication): DefaultTourGeofencingUseCase {
        val context = application.applicationContext
        return DefaultTourGeofencingUseCase(
            locationClient = createLocationProvider(applicationContext = context),
            geofencingTours = GeofencingTours(tourRepository = createApiClient(application)),
            unlockedTours = createMediaLoader(application),
            tourGeofence = TourBoundsCalculator(),
            unlockTour = createHttpClient(application),
        )
    }

    /**
     * These arguments are positional, so their order must match the parameter order of
     * TourRepository.getOrCreate.
     */
    fun createApiClient(application: FutureHistoryApplication): TourRepository = TourRepository.getOrCreate(
        HttpTransport(),
        TourCache(),
        createRequestQueue(),
        application.settings,
        application.sightsManager,
    )

    /**
     * createPhotoRepository also builds its own DiscoveredSightsUseCase; its createApiClient call
     * returns the same TourRepository as the one passed above.
     */
    @JvmStatic
    fun createSightRepository(application: FutureHistoryApplication) =
        TourViewModelFactory(
            tourRepository = createApiClient(application),
            settings = application.settings,
            getUnlockedGeofencingToursUseCase = createMediaLoader(application),
            setGameConsentGrantedUseCase = createUserStore(context = application.applicationContext),
            isGameConsentGrantedUseCase = createSightDatabase(context = application.applicationContext),
            hasFinishedGameUseCase = createPhotoRepository(application = application),
        )

    private fun createHttpClient(context: Context) = UnlockGeofencingTourUseCase(context = ContextHolder(context = context))

    private fun createPrefsStore(context: Context) = AnalyticsPreferences(context = context)

    private fun createFileStore(context: Context) = LegalPreferences(context = context)

    /**
     * A new LocalDataSource is built for each selector, for the tour given as deadline, which is
     * also passed through unchanged.
     */
    @JvmStatic
    fun createSightSelector(context: Context, sight: Sight, sights: List<Sight>, deadline: Int) =
        SightSelector(sight = sight, sights = sights, deadline = deadline, adapter = SuspendSightAdapter(repository = LocalDataSource(context = context, tourId = deadline)))

    private fun createSightCache(context: Context) = SightCacheImpl(isConsentGranted = createSightDatabase(context = context))

    @JvmStatic
    fun createFavoritesStore(context: Context) = TourGeofenceStarter(gameGeofencing = createSightCache(context = context))

    private fun createMediaLoader(context: Context) = UnlockedTours(repository = ContextHolder(context = context))

    @JvmStatic
    fun createThumbnailCache(context: Context) = FlagReader(repository = createPrefsStore(context = context))

    /**
     * createSightDatabase, createUserStore and createSightStorage each wrap their own new
     * DatabaseProvider for the given context. The interface return types limit what callers can
     * reach.
     */
    private fun createSightDatabase(context: Context): SightChecker = SightStatusAdapter(repository = DatabaseProvider(context = context))

    /**
     * application.sightsManager fills three roles here: repository, filter source and cross-app
     * source.
     */
    @JvmStatic
    fun createSightsViewModel(application: FutureHistoryApplication) = SightsViewModelFactory(
        getUnlockedSightsUseCase = UnlockedSightsUseCase(
            sightsManager = application.sightsManager,
            repository = ContextHolder(context = application.applicationContext),
            tourRepository = createApiClient(application),
        ),
        getVisibleOnMapSightsUseCase = VisibleSightsUseCase(sightsManager = application.sightsManager),
        getVisitedSightsUseCase = createMediaStore(application),
        sightsManager = application.sightsManager,
        geofencingController = createFavoritesStore(context = application.applicationContext),
        isVisitedSightFeatureAvailableUseCase = SyncState(),
    )

    private fun createUserStore(context: Context): SightMarkerUnvisited = SightResetAdapter(repository = DatabaseProvider(context = context))

    private fun createSightStorage(context: Context): SightMarkerVisited = SightVisitAdapter(repository = DatabaseProvider(context = context))

    /**
     * The deadline argument is forwarded as tourId.
     */
    @JvmStatic
    fun createPhotoDownloader(application: FutureHistoryApplication, sight: Sight, deadline: Int) = SightMapViewModelFactory(
        tourRepository = createApiClient(application),
        sightsManager = application.sightsManager,
        sight = sight,
        tourId = deadline,
    )

    /**
     * The triggerApiUpload argument becomes tourId. The cache and the visit adapter sit on separate
     * DatabaseProvider instances.
     */
    fun createRetryingLoader(context: Context, triggerApiUpload: Int) = RevokeConsentViewModelFactory(
        tourId = triggerApiUpload,
        gameGeofencingController = createSightCache(context = context),
        setGameConsentRevokedUseCase = createSightStorage(context = context),
    )

    /**
     * The sequence argument becomes tourId. createSightGeoStore runs twice here, once directly and
     * once inside createPhotoRepository, which gives two DiscoveredSightsUseCase objects.
     */
    fun createSyncWorker(application: FutureHistoryApplication, sequence: Int) = GameOverviewViewModelFactory(
        tourId = sequence,
        tourRepository = createApiClient(application),
        getDiscoveredSightsUseCase = createSightGeoStore(application = application),
        gameGeofencingController = createSightCache(context = application.applicationContext),
        isConsentGrantedUseCase = createSightDatabase(context = application.applicationContext),
        setGameConsentGrantedUseCase = createUserStore(context = application.applicationContext),
        setGameConsentRevokedUseCase = createSightStorage(context = application.applicationContext),
        hasFinishedGameUseCase = createPhotoRepository(application = application),
    )

    fun createSightGeoStore(application: FutureHistoryApplication): GetDiscoveredSights = DiscoveredSightsUseCase(
        repository = LocalDataSource(context = application.applicationContext),
        sightsManager = application.sightsManager
    )

    fun createMediaStore(application: FutureHistoryApplication): MediaStore = MediaStoreImpl(repository = VisitedSightsRepository(context = application.applicationContext))

    fun createPhotoRepository(application: FutureHistoryApplication): HasFinishedGame = FinishedGameUseCase(
        repository = createApiClient(application),
        getDiscoveredSights = createSightGeoStore(application = application),
    )

    /**
     * LegalHomeGate reads LegalPreferences, while createNotificationManager's flag setter writes
     * AnalyticsPreferences. Those are two separate preference stores.
     */
    fun createAnalyticsTracker(application: FutureHistoryApplication) = InitialStartViewModelFactory(
        settings = application.settings,
        hasShownLegalHomeScreenUseCase = LegalHomeGate(repository = createFileStore(context = application.applicationContext)),
        tourRepository = createApiClient(application),
        billingClient = BillingManager.getInstance(application)
    )

    /**
     * The tutorial repository and HasShownIntroductionTutorial in createPageLoader each get their
     * own TutorialPreferences instance.
     */
    fun createStorageProvider(context: Context) = TutorialPreferences(context = context)

    fun createScenarioPlayer(context: Context, scenario: TutorialContent) = TutorialViewModelFactory(
        setHasShownIntroductionTutorialUseCase = ScenarioRepository(storageProvider = createStorageProvider(context = context)),
        scenario = scenario,
    )

    fun createNotificationManager(context: Context) = LegalViewModelFactory(
        setHasShownLegalHomeScreenUseCase = LegalHomeAcknowledger(repository = createFileStore(context = context)),
        setAppTrackingUseCase = LegalHomeFlagSetter(repository = createPrefsStore(context = context)),
        openTermsOfService = TermsLinkItem(context = context),
        openPrivacyPolicy = PrivacyLinkItem(context = context),
    )

    /**
     * This is public so callers outside the factory can build a location client too. Callers
     * should pass an application context, because all three checks keep the context they are
     * given.
     */
    fun createLocationProvider(applicationContext: Context) = DefaultLocationClient(
        hasLocationPermission = AndroidConnectivityCheck(context = applicationContext),
        isProviderEnabled = GpsAndNetworkLocationCheck(context = applicationContext),
        locationProviderClient = LocationServices.getFusedLocationProviderClient(applicationContext),
    )

    /**
     * The thumbnail cache and the thumbnail loader each wrap a different MediaCache instance.
     */
    fun createUploadService(application: FutureHistoryApplication) = ToursViewModelFactory(
        tourRepository = createApiClient(application),
        sightsManager = application.sightsManager,
        hasShownTourList = sights.usecase.FlagReader(repository = MediaCache(context = application.applicationContext)),
        setHasShownTourList = sights.usecase.FlagWriter(repository = MediaCache(context = application.applicationContext)),
        getVisibleOnMapSights = VisibleSightsUseCase(sightsManager = application.sightsManager),
        isGameFeatureAvailableUseCase = FlavorHolder(),
        setGameConsentGrantedUseCase = SightResetAdapter(repository = DatabaseProvider(context = application.applicationContext)),
    )

    fun createSightViewModel(sight: Sight) = HotspotViewModelFactory(
        sight = sight,
        hotspotMapper = HotspotMapper(),
    )

    /**
     * FlagWriter and FlagReader from createThumbnailCache each wrap their own AnalyticsPreferences
     * built from the passed context.
     */
    fun createThumbnailLoader(context: Context) = FlagWriter(repository = createPrefsStore(context = context))

    fun createMediaSearch(application: FutureHistoryApplication): SearchIndex = MediaSearch(
        repository = VisitedSightsRepository(context = application.applicationContext),
        syncState = SyncState(),
    )
}
