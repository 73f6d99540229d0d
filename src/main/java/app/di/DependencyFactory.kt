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

/**
 * Keeps no state of its own, so each call builds its objects anew from the application or context
 * it is given. Any sharing between calls comes from the factories it calls, such as
 * TourRepository.getOrCreate, or from Kotlin objects passed by name, such as BillingSkuCache.
 * Because FutureHistoryApplication is passed where a Context is expected, it is a Context subtype.
 * Several helpers therefore accept either the application itself or its applicationContext.
 */
object DependencyFactory {

    @JvmStatic
    fun createSightViewModelFactory(application: FutureHistoryApplication) = SightViewModelFactory(
        sightsManager = application.sightsManager, settings = application.settings, createTourRepository(application)
    )

    /**
     * Builds the mapper chain inside out: SightMapper feeds SightListMapper, which feeds
     * TourMapper. Each call returns a new chain, and createTourRepository asks for one every time
     * it runs.
     */
    fun createTourMapper() = TourMapper(sightDataListMapper = SightListMapper(mapper = SightMapper()))

    /**
     * createTourRepository is called twice here; both calls return the one TourRepository.
     */
    @JvmStatic
    fun createTourDetailsViewModelFactory(application: FutureHistoryApplication, tourId: Int) = TourDetailsViewModelFactory(
        tourId = tourId,
        tourRepository = createTourRepository(application),
        billingClient = BillingManager.getInstance(application),
        hasShownIntroductionTutorialUseCase = HasShownIntroductionTutorial(createTutorialPreferences(context = application.applicationContext)),
        isTourLockedUseCase = IsTourLockedUseCase(
            repository = ContextHolder(context = application.applicationContext),
            tourRepository = createTourRepository(application),
        ),
        unlockGeofencingTourUseCase = createHttpClient(context = application),
    )

    @JvmStatic
    fun createTourLookup(application: FutureHistoryApplication) = SightLookup(tourRepository = createTourRepository(application))

    /**
     * BillingSkuCache is passed by name with no constructor call, so it is a Kotlin object and the
     * same value for every caller. TourDownloader, in contrast, is newly constructed for each
     * factory.
     */
    @JvmStatic
    fun createTourDownloadsViewModelFactory(application: FutureHistoryApplication) = TourDownloadsViewModelFactory(
        settings = application.settings,
        tourRepository = createTourRepository(application),
        melreVioManager = TourDownloader(),
        billingDataSource = BillingSkuCache,
    )

    /**
     * The two use cases here get separate UnlockedTours instances. One is built directly, and the
     * other is built inside createTracker, each over its own ContextHolder.
     */
    @JvmStatic
    fun createGeofencingToursViewModelFactory(application: FutureHistoryApplication) = GeofencingToursViewModelFactory(
        tourGeofencingUseCase = createTracker(application),
        getUnlockedGeofencingToursUseCase = createMediaLoader(application),
    )

    /**
     * Assembles the geofencing use case from five parts: a location client, the tours taken from
     * the repository, the unlocked tours, a bounds calculator and the unlock use case. It stays
     * private and is reached only through createGeofencingToursViewModelFactory.
     */
    private fun createTracker(application: FutureHistoryApplication): DefaultTourGeofencingUseCase {
        // Only the location client receives applicationContext. createMediaLoader and
        // createHttpClient below are handed the application itself, which they accept as a
        // Context.
        val context = application.applicationContext
        // All arguments are named, so the order of these lines is free, unlike the positional call
        // in createTourRepository.
        return DefaultTourGeofencingUseCase(
            locationClient = createLocationClient(applicationContext = context),
            geofencingTours = GeofencingTours(tourRepository = createTourRepository(application)),
            unlockedTours = createMediaLoader(application),
            tourGeofence = TourBoundsCalculator(),
            unlockTour = createHttpClient(application),
        )
    }

    /**
     * These arguments are positional, so their order must match the parameter order of
     * TourRepository.getOrCreate.
     */
    fun createTourRepository(application: FutureHistoryApplication): TourRepository = TourRepository.getOrCreate(
        HttpTransport(),
        TourCache(),
        createTourMapper(),
        application.settings,
        application.sightsManager,
    )

    /**
     * createHasFinishedGame also builds its own DiscoveredSightsUseCase; its createTourRepository
     * call returns the same TourRepository as the one passed above.
     */
    @JvmStatic
    fun createTourViewModelFactory(application: FutureHistoryApplication) =
        TourViewModelFactory(
            tourRepository = createTourRepository(application),
            settings = application.settings,
            getUnlockedGeofencingToursUseCase = createMediaLoader(application),
            setGameConsentGrantedUseCase = createSetGameConsentGranted(context = application.applicationContext),
            isGameConsentGrantedUseCase = createIsGameConsentGranted(context = application.applicationContext),
            hasFinishedGameUseCase = createHasFinishedGame(application = application),
        )

    /**
     * Wraps any Context in a new ContextHolder and returns an UnlockGeofencingTourUseCase over it.
     * Callers pass the application directly rather than its applicationContext.
     */
    private fun createHttpClient(context: Context) = UnlockGeofencingTourUseCase(context = ContextHolder(context = context))

    /**
     * Each call makes a new AnalyticsPreferences. It is used by the app-tracking flag reader and
     * writer and by the legal flag setter.
     */
    private fun createAnalyticsPreferences(context: Context) = AnalyticsPreferences(context = context)

    /**
     * Used by both LegalHomeGate and LegalHomeAcknowledger. Each of them therefore gets its own
     * LegalPreferences instance built on the context it was given.
     */
    private fun createLegalPreferences(context: Context) = LegalPreferences(context = context)

    /**
     * A new LocalDataSource is built for each selector, for the given tour, which the selector also
     * takes as its deadline.
     */
    @JvmStatic
    fun createSightSelector(context: Context, sight: Sight, sights: List<Sight>, tourId: Int) =
        SightSelector(sight = sight, sights = sights, deadline = tourId, adapter = SuspendSightAdapter(repository = LocalDataSource(context = context, tourId = tourId)))

    /**
     * The consent check comes from createIsGameConsentGranted, so every SightCacheImpl carries its
     * own SightStatusAdapter and DatabaseProvider.
     */
    private fun createSightCache(context: Context) = SightCacheImpl(isConsentGranted = createIsGameConsentGranted(context = context))

    /**
     * Public and Java-callable. createSightsViewModelFactory also uses it, passing
     * applicationContext, as the geofencing controller.
     */
    @JvmStatic
    fun createTourGeofenceStarter(context: Context) = TourGeofenceStarter(gameGeofencing = createSightCache(context = context))

    /**
     * Returns an UnlockedTours over a new ContextHolder. Three places use it:
     * createGeofencingToursViewModelFactory, createTracker and createTourViewModelFactory.
     */
    private fun createMediaLoader(context: Context) = UnlockedTours(repository = ContextHolder(context = context))

    /**
     * This is the FlagReader from app.settings.flag. It is a different type from the
     * sights.usecase.FlagReader used in createToursViewModelFactory, even though the names match.
     */
    @JvmStatic
    fun createAppTrackingFlagReader(context: Context) = FlagReader(repository = createAnalyticsPreferences(context = context))

    /**
     * createIsGameConsentGranted, createSetGameConsentGranted and createSetGameConsentRevoked each
     * wrap their own new DatabaseProvider for the given context. The interface return types limit
     * what callers can reach.
     */
    private fun createIsGameConsentGranted(context: Context): SightChecker = SightStatusAdapter(repository = DatabaseProvider(context = context))

    /**
     * application.sightsManager fills three roles here: repository, filter source and cross-app
     * source.
     */
    @JvmStatic
    fun createSightsViewModelFactory(application: FutureHistoryApplication) = SightsViewModelFactory(
        getUnlockedSightsUseCase = UnlockedSightsUseCase(
            sightsManager = application.sightsManager,
            repository = ContextHolder(context = application.applicationContext),
            tourRepository = createTourRepository(application),
        ),
        getVisibleOnMapSightsUseCase = VisibleSightsUseCase(sightsManager = application.sightsManager),
        getVisitedSightsUseCase = createGetVisitedSights(application),
        sightsManager = application.sightsManager,
        geofencingController = createTourGeofenceStarter(context = application.applicationContext),
        isVisitedSightFeatureAvailableUseCase = SyncState(),
    )

    /**
     * Typed as SightMarkerUnvisited, so callers see only that interface.
     * createToursViewModelFactory builds the same SightResetAdapter over a DatabaseProvider inline
     * rather than calling this helper.
     */
    private fun createSetGameConsentGranted(context: Context): SightMarkerUnvisited = SightResetAdapter(repository = DatabaseProvider(context = context))

    /**
     * Returns a SightVisitAdapter typed as SightMarkerVisited. It is used by the revoke-consent
     * and game-overview factories.
     */
    private fun createSetGameConsentRevoked(context: Context): SightMarkerVisited = SightVisitAdapter(repository = DatabaseProvider(context = context))

    /**
     * The sight and tourId are passed through unchanged. The repository comes from getOrCreate,
     * and the sights manager is the application's own.
     */
    @JvmStatic
    fun createSightMapViewModelFactory(application: FutureHistoryApplication, sight: Sight, tourId: Int) = SightMapViewModelFactory(
        tourRepository = createTourRepository(application),
        sightsManager = application.sightsManager,
        sight = sight,
        tourId = tourId,
    )

    /**
     * The cache and the visit adapter sit on separate DatabaseProvider instances.
     */
    fun createRevokeConsentViewModelFactory(context: Context, tourId: Int) = RevokeConsentViewModelFactory(
        tourId = tourId,
        gameGeofencingController = createSightCache(context = context),
        setGameConsentRevokedUseCase = createSetGameConsentRevoked(context = context),
    )

    /**
     * createGetDiscoveredSights runs twice here, once directly and once inside createHasFinishedGame,
     * which gives two DiscoveredSightsUseCase objects.
     */
    fun createGameOverviewViewModelFactory(application: FutureHistoryApplication, tourId: Int) = GameOverviewViewModelFactory(
        tourId = tourId,
        tourRepository = createTourRepository(application),
        getDiscoveredSightsUseCase = createGetDiscoveredSights(application = application),
        gameGeofencingController = createSightCache(context = application.applicationContext),
        isConsentGrantedUseCase = createIsGameConsentGranted(context = application.applicationContext),
        setGameConsentGrantedUseCase = createSetGameConsentGranted(context = application.applicationContext),
        setGameConsentRevokedUseCase = createSetGameConsentRevoked(context = application.applicationContext),
        hasFinishedGameUseCase = createHasFinishedGame(application = application),
    )

    /**
     * Here LocalDataSource is built with only a context, whereas createSightSelector also passes a
     * tourId. This means tourId has a default value or an overload in LocalDataSource's
     * constructor. Each call yields a new use case and a new data source.
     */
    fun createGetDiscoveredSights(application: FutureHistoryApplication): GetDiscoveredSights = DiscoveredSightsUseCase(
        repository = LocalDataSource(context = application.applicationContext),
        sightsManager = application.sightsManager
    )

    /**
     * Exposes MediaStoreImpl only through the MediaStore interface. It sits over a new
     * VisitedSightsRepository and serves as getVisitedSightsUseCase in
     * createSightsViewModelFactory.
     */
    fun createGetVisitedSights(application: FutureHistoryApplication): MediaStore = MediaStoreImpl(repository = VisitedSightsRepository(context = application.applicationContext))

    /**
     * Pairs the tour repository with a fresh discovered-sights use case from
     * createGetDiscoveredSights. Any caller that also asks for discovered sights directly
     * therefore holds two separate objects.
     */
    fun createHasFinishedGame(application: FutureHistoryApplication): HasFinishedGame = FinishedGameUseCase(
        repository = createTourRepository(application),
        getDiscoveredSights = createGetDiscoveredSights(application = application),
    )

    /**
     * LegalHomeGate reads LegalPreferences, while createLegalViewModelFactory's flag setter writes
     * AnalyticsPreferences. Those are two separate preference stores.
     */
    fun createInitialStartViewModelFactory(application: FutureHistoryApplication) = InitialStartViewModelFactory(
        settings = application.settings,
        hasShownLegalHomeScreenUseCase = LegalHomeGate(repository = createLegalPreferences(context = application.applicationContext)),
        tourRepository = createTourRepository(application),
        billingClient = BillingManager.getInstance(application)
    )

    /**
     * The tutorial repository and HasShownIntroductionTutorial in createTourDetailsViewModelFactory
     * each get their own TutorialPreferences instance.
     */
    fun createTutorialPreferences(context: Context) = TutorialPreferences(context = context)

    /**
     * The scenario is passed through as given. The use case that records the tutorial as shown is
     * a ScenarioRepository over a new TutorialPreferences.
     */
    fun createTutorialViewModelFactory(context: Context, scenario: TutorialContent) = TutorialViewModelFactory(
        setHasShownIntroductionTutorialUseCase = ScenarioRepository(storageProvider = createTutorialPreferences(context = context)),
        scenario = scenario,
    )

    /**
     * All four collaborators are built from the same context. The acknowledger goes through
     * LegalPreferences and the flag setter through AnalyticsPreferences, each a new instance.
     */
    fun createLegalViewModelFactory(context: Context) = LegalViewModelFactory(
        setHasShownLegalHomeScreenUseCase = LegalHomeAcknowledger(repository = createLegalPreferences(context = context)),
        setAppTrackingUseCase = LegalHomeFlagSetter(repository = createAnalyticsPreferences(context = context)),
        openTermsOfService = TermsLinkItem(context = context),
        openPrivacyPolicy = PrivacyLinkItem(context = context),
    )

    /**
     * The fused provider client comes from Google Play services' LocationServices. The permission
     * check and the provider check are built on the same context, which createTracker supplies as
     * applicationContext.
     */
    fun createLocationClient(applicationContext: Context) = DefaultLocationClient(
        hasLocationPermission = AndroidConnectivityCheck(context = applicationContext),
        isProviderEnabled = GpsAndNetworkLocationCheck(context = applicationContext),
        locationProviderClient = LocationServices.getFusedLocationProviderClient(applicationContext),
    )

    /**
     * The tour-list flag reader and writer each wrap a different MediaCache instance.
     */
    fun createToursViewModelFactory(application: FutureHistoryApplication) = ToursViewModelFactory(
        tourRepository = createTourRepository(application),
        sightsManager = application.sightsManager,
        hasShownTourList = sights.usecase.FlagReader(repository = MediaCache(context = application.applicationContext)),
        setHasShownTourList = sights.usecase.FlagWriter(repository = MediaCache(context = application.applicationContext)),
        getVisibleOnMapSights = VisibleSightsUseCase(sightsManager = application.sightsManager),
        isGameFeatureAvailableUseCase = FlavorHolder(),
        setGameConsentGrantedUseCase = SightResetAdapter(repository = DatabaseProvider(context = application.applicationContext)),
    )

    /**
     * This is the only public factory here that needs no application or context. It gets a new
     * HotspotMapper on each call.
     */
    fun createHotspotViewModelFactory(sight: Sight) = HotspotViewModelFactory(
        sight = sight,
        hotspotMapper = HotspotMapper(),
    )

    /**
     * FlagWriter and FlagReader from createAppTrackingFlagReader each wrap their own
     * AnalyticsPreferences built from the passed context.
     */
    fun createAppTrackingFlagWriter(context: Context) = FlagWriter(repository = createAnalyticsPreferences(context = context))

    /**
     * Pairs a new VisitedSightsRepository with a new SyncState. These are the same kinds
     * createGetVisitedSights and createSightsViewModelFactory use, but they are separate
     * instances, so nothing is shared with them. The result is exposed only as SearchIndex.
     */
    fun createSetSightVisited(application: FutureHistoryApplication): SearchIndex = MediaSearch(
        repository = VisitedSightsRepository(context = application.applicationContext),
        isFeatureAvailable = SyncState(),
    )
}
