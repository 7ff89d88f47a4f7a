/*
 * Builds the app's whole interface from live backend state: the repository snapshot, the UWB
 * coordinator state and the relay settings are collected as Compose state, and each recomposition
 * derives the people list and feeds every route's screen from the same snapshot. Screens get plain
 * data plus callbacks, and those callbacks either call the repository, the UWB coordinator or the
 * call runtime, or navigate. A pending route from an intent is acted on only after the NavHost has
 * composed its graph. Private helpers below bridge to Android system services: settings screens,
 * the quick settings tile, calls and the background service.
 */
package com.raldera.nearby

import android.Manifest
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.raldera.nearby.backend.BackendSnapshot
import com.raldera.nearby.backend.Direction
import com.raldera.nearby.backend.FindDecision
import com.raldera.nearby.backend.FriendshipState
import com.raldera.nearby.backend.NearbyNotifier
import com.raldera.nearby.backend.NearbyPermissions
import com.raldera.nearby.backend.NearbyService
import com.raldera.nearby.backend.OffgridQuickSettingsTileService
import com.raldera.nearby.backend.OffgridServiceState
import com.raldera.nearby.backend.ReadinessStatus
import com.raldera.nearby.backend.RequestStatus
import com.raldera.nearby.backend.canFindWithUwb
import com.raldera.nearby.call.CallActivity
import com.raldera.nearby.call.CallRuntime
import com.raldera.nearby.call.CallStartResult
import com.raldera.nearby.ui.model.projectChatTimeline
import com.raldera.nearby.ui.model.projectConversationContactRequests
import com.raldera.nearby.ui.model.projectPendingContactRequests
import com.raldera.nearby.ui.model.toPerson
import com.raldera.nearby.ui.model.toPreview
import com.raldera.nearby.ui.screens.ConversationScreen
import com.raldera.nearby.ui.screens.FinderScreen
import com.raldera.nearby.ui.screens.MessagesScreen
import com.raldera.nearby.ui.screens.PeopleScreen
import com.raldera.nearby.ui.screens.PersonDetailScreen
import com.raldera.nearby.ui.screens.ReadinessScreen
import com.raldera.nearby.ui.screens.SettingsScreen
import com.raldera.nearby.ui.screens.TechnicalDiagnosticsScreen
import com.raldera.nearby.ui.screens.unknownChatPerson
import com.raldera.nearby.ui.theme.ThemeMode
import kotlinx.coroutines.launch

/**
 * The order of this list is the order of the bottom bar items, so People appears first and matches
 * the NavHost start destination.
 */
private val MainDestinations = listOf(
    MainDestination(Routes.People, "People", Icons.Filled.People, Icons.Outlined.People),
    MainDestination(Routes.Messages, "Messages", Icons.Filled.Forum, Icons.Outlined.Forum),
)

/**
 * The app: a NavHost over Routes with the People / Messages bottom bar. pendingRoute comes from a
 * notification or tile intent and is handed back through onRouteHandled once navigated.
 */
@Composable
fun OffgridApp(
    app: OffgridApplication,
    pendingRoute: String?,
    onRouteHandled: () -> Unit,
    themeMode: ThemeMode,
    onThemeModeChange: (ThemeMode) -> Unit,
    technicalUnlocked: Boolean,
    onTechnicalUnlockedChange: (Boolean) -> Unit,
    onStopOffgrid: () -> Unit,
) {
    val context = LocalContext.current
    val navController = rememberNavController()
    val repository = app.repository
    // Kept as the State object rather than a delegated value because pollReadiness needs the State
    // itself; snapshot then reads its current value once for this recomposition.
    val backend = repository.snapshot.collectAsState()
    val snapshot = backend.value
    val uwb by app.uwbCoordinator.state.collectAsState()
    val relaySettings by app.relaySettingsStore.settings.collectAsState()
    // Held with remember, so it lasts across recompositions of OffgridApp; the Settings service
    // toggle and pollReadiness both write to it.
    val readiness = remember { mutableStateOf(ReadinessStatus()) }
    val scope = rememberCoroutineScope()
    // The result map is ignored: whether or not anything was granted, the service start is retried
    // and the UWB capabilities are read again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        OffgridServiceState.startIfEnabled(context, app.diagnostics, "permissions_result")
        app.uwbCoordinator.refreshCapabilities()
    }
    // An empty array never launches the system dialog, so the launcher's callback runs only after
    // a real request.
    val requestPermissions: (Array<String>) -> Unit = { permissions ->
        if (permissions.isNotEmpty()) permissionLauncher.launch(permissions)
    }

    // Keyed on Unit, so pollReadiness starts once when OffgridApp enters composition and is
    // cancelled only when it leaves.
    LaunchedEffect(Unit) { pollReadiness(context, backend, readiness) }

    // Each peer is joined with its direct link by deviceId; a peer with no entry in directLinks
    // gets a null link.
    val people = snapshot.peers.map { it.toPerson(directLink = snapshot.directLinks[it.deviceId]) }
    // Read from the back stack as state, so moving to another route recomposes the Scaffold and
    // toggles the bottom bar.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route

    Scaffold(
        bottomBar = {
            if (currentRoute == Routes.People || currentRoute == Routes.Messages) {
                // Shown only on the two main routes; on Person, Conversation, Settings and the
                // other detail routes the bar is hidden and only its bottom padding is left out.
                MainBottomBar(navController, currentRoute)
            }
        },
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Routes.People,
            modifier = Modifier.fillMaxSize().padding(bottom = innerPadding.calculateBottomPadding()),
        ) {
            // Nearby access counts as granted when either the latest readiness result or a direct
            // permission check says so, so a grant shows up before readiness is refreshed.
            composable(Routes.People) {
                PeopleScreen(
                    people = people,
                    nearbyAccessGranted = readiness.value.nearbyPermissionsGranted ||
                        NearbyPermissions.hasTransportPermissions(context),
                    statusMessage = snapshot.transportMessage,
                    onPersonClick = { navController.navigate(Routes.person(it)) },
                    onSettingsClick = { navController.navigate(Routes.Settings) },
                    onRequestNearbyAccess = { requestPermissions(NearbyPermissions.initialRequestPermissions(context)) },
                )
            }
            // Pending requests are projected against the current wall-clock time at each
            // recomposition.
            composable(Routes.Messages) {
                MessagesScreen(
                    conversations = snapshot.conversations.map { it.toPreview() },
                    requests = projectPendingContactRequests(snapshot.friendRequests, snapshot.knocks, System.currentTimeMillis()),
                    people = people,
                    onConversationClick = { navController.navigate(Routes.conversation(it)) },
                    onRequestClick = { navController.navigate(Routes.conversation(it)) },
                    onPeopleClick = { navigateToMain(navController, Routes.People) },
                    onSettingsClick = { navController.navigate(Routes.Settings) },
                )
            }
            // The personId argument is read from the back stack entry, so each Person destination
            // shows the peer it was opened for.
            composable(Routes.Person) { entry ->
                val personId = entry.arguments?.getString("personId").orEmpty()
                // A person missing from the snapshot gives a null peer; every flag below then
                // becomes false, because null == true is false, and friendship becomes None.
                val peer = snapshot.peers.firstOrNull { it.deviceId == personId }
                // Blocking overrides the stored friendship for display only; the UWB check further
                // down still uses the unmodified friendship value.
                val friendship = peer?.friendship ?: FriendshipState.None
                PersonDetailScreen(
                    person = people.firstOrNull { it.id == personId } ?: unknownChatPerson(personId),
                    friendshipState = if (peer?.isBlocked == true) FriendshipState.Blocked else friendship,
                    isFavorite = peer?.isFavorite == true,
                    prominentAlerts = peer?.prominentAlerts == true,
                    nearbyAlerts = peer?.nearbyAlerts == true,
                    localUwbCapability = uwb.localCapability,
                    peerCapabilities = peer?.capabilities.orEmpty(),
                    allowFinding = peer?.allowFinding == true,
                    onBack = PopBackStackAction(navController),
                    onSendFriendRequest = { repository.sendFriendRequest(personId) },
                    onAcceptFriendRequest = {
                        incomingFriendRequestId(snapshot, personId)?.let(repository::acceptFriendRequest)
                    },
                    onRemoveFriend = { repository.removeFriend(personId) },
                    onBlockPerson = { repository.blockPeer(personId) },
                    onUnblockPerson = { repository.unblockPeer(personId) },
                    onFavoriteChange = { repository.setFavorite(personId, it) },
                    onProminentAlertsChange = { repository.setProminentAlerts(personId, it) },
                    onNearbyAlertsChange = { repository.setPeerNearbyAlerts(personId, it) },
                    onAllowFindingChange = { repository.setAllowFinding(personId, it) },
                    onOpenConversation = { navController.navigate(Routes.conversation(personId)) },
                    onFindPerson = if (peer != null &&
                        canFindWithUwb(friendship, peer.isConnected, uwb.localCapability, peer.capabilities)
                    ) {
                        {
                            // Navigation happens only when the coordinator accepts the start, so a
                            // refused session leaves the user on the detail screen.
                            if (app.uwbCoordinator.startFinding(personId)) {
                                navController.navigate(Routes.finder(personId))
                            }
                        }
                    } else {
                        // Passing null rather than a lambda tells the screen that finding is not
                        // available for this peer.
                        null
                    },
                )
            }
            // The screen reads the shared uwb.session, not a session tied to personId, so it shows
            // whatever session the coordinator currently holds.
            composable(Routes.Finder) { entry ->
                val personId = entry.arguments?.getString("personId").orEmpty()
                FinderScreen(
                    person = people.firstOrNull { it.id == personId } ?: unknownChatPerson(personId),
                    session = uwb.session,
                    localCapability = uwb.localCapability,
                    onBack = navController.popBackStackReference(),
                    onStop = { app.uwbCoordinator.stopFinding() },
                )
            }
            // Each recomposition recomputes the knocks, requests and messages for personId from
            // the latest snapshot.
            composable(Routes.Conversation) { entry ->
                val personId = entry.arguments?.getString("personId").orEmpty()
                val peer = snapshot.peers.firstOrNull { it.deviceId == personId }
                // Only pending incoming knocks from this person are captured here, and the accept
                // and dismiss callbacks act on exactly this list.
                val incomingKnocks = snapshot.knocks.filter {
                    it.peerId == personId && it.direction == Direction.Incoming && it.status == RequestStatus.Pending
                }
                // Contact access is derived from canSendPhoto, the same check that decides whether
                // the photo action is offered below.
                val contactRequests = projectConversationContactRequests(
                    snapshot.friendRequests,
                    snapshot.knocks,
                    personId,
                    hasContactAccess = repository.canSendPhoto(personId),
                )
                // A single blocking request is enough to mark the whole conversation as blocked
                // for messaging.
                val requestBlocksMessaging = contactRequests.any { it.blocksMessaging }
                val messages = snapshot.messages[personId].orEmpty()
                // Remembered inside the destination, so each Conversation entry has its own flag;
                // preparePhoto receives the holder itself so it can update the flag.
                val isPreparingPhoto = remember { mutableStateOf(false) }
                // The effect reruns when the person changes, when the blocking state flips, or
                // when the unread count changes. For example, a new incoming message raises the
                // count from 0 to 1, which cancels the old run and starts a new one.
                LaunchedEffect(personId, requestBlocksMessaging, messages.count { !it.isRead }) {
                    markReadUnlessBlocked(requestBlocksMessaging, repository, personId, app)
                }
                // canSendPhoto is called a second time here; the result matches the call used for
                // hasContactAccess as long as repository state has not changed between the two
                // calls.
                ConversationScreen(
                    person = people.firstOrNull { it.id == personId } ?: unknownChatPerson(personId),
                    messages = projectChatTimeline(
                        messages,
                        snapshot.knocks.filter { it.peerId == personId },
                        snapshot.profile.deviceId,
                        snapshot.transferProgress,
                    ),
                    contactRequests = contactRequests,
                    canSendPhoto = repository.canSendPhoto(personId),
                    isPreparingPhoto = isPreparingPhoto.value,
                    onBack = PopBackStackAction(navController),
                    onPersonClick = { navController.navigate(Routes.person(personId)) },
                    onCall = if (peer?.friendship == FriendshipState.Friend) {
                        { startCall(context, personId, requestPermissions) }
                    } else {
                        // Calls are offered only when the peer is known and the friendship is
                        // Friend; an unknown person gets no call action.
                        null
                    },
                    onSendMessage = { text -> repository.sendMessage(personId, text) != null },
                    onPhotoPicked = { uri ->
                        scope.launch { preparePhoto(repository, personId, uri, context, isPreparingPhoto) }
                    },
                    onSendUrgentAlert = { text -> repository.sendKnock(personId, text, urgent = true) },
                    onAcceptKnock = { scope.launch { acceptIncomingKnocks(incomingKnocks, app, personId, repository) } },
                    onDismissKnock = {
                        incomingKnocks.forEach { repository.dismissKnock(it.id) }
                        app.notifier.cancelKnock(personId)
                    },
                    onAcceptFriendRequest = {
                        incomingFriendRequestId(snapshot, personId)?.let(repository::acceptFriendRequest)
                    },
                    onDeclineFriendRequest = {
                        incomingFriendRequestId(snapshot, personId)?.let(repository::rejectFriendRequest)
                    },
                )
            }
            composable(Routes.Settings) {
                // Most switches call repository actions directly, but the service toggle also
                // writes readiness at once so the screen reflects the change immediately.
                SettingsScreen(
                    themeMode = themeMode,
                    onThemeModeChange = onThemeModeChange,
                    onBack = PopBackStackAction(navController),
                    profileName = snapshot.profile.displayName,
                    deviceId = snapshot.profile.deviceId,
                    transportState = snapshot.transportState,
                    transportMessage = snapshot.transportMessage,
                    friendAlerts = snapshot.friendAlerts,
                    nearbyAlerts = snapshot.nearbyAlerts,
                    requestAlerts = snapshot.acceptingKnocks,
                    uwbCapability = uwb.localCapability,
                    appVersion = BuildConfig.VERSION_NAME,
                    versionCode = BuildConfig.VERSION_CODE,
                    readinessStatus = readiness.value,
                    relaySettings = relaySettings,
                    technicalUnlocked = technicalUnlocked,
                    onProfileNameChange = UpdateDisplayNameAction(repository),
                    onFriendAlertsChange = FriendAlertsAction(repository),
                    onNearbyAlertsChange = NearbyAlertsAction(repository),
                    onRequestAlertsChange = AcceptingKnocksAction(repository),
                    onRequestNearbyAccess = {
                        requestPermissions(NearbyPermissions.initialRequestPermissions(context))
                    },
                    onReadinessClick = { navController.navigate(Routes.Readiness) },
                    onRequestQuickSettingsTile = { requestQuickSettingsTile(context) },
                    onServiceEnabledChange = { enabled ->
                        setServiceEnabled(app, enabled)
                        readiness.value = readiness.value.copy(
                            serviceEnabled = enabled,
                            serviceRunning = OffgridServiceState.isRunning(),
                        )
                    },
                    onRelayEnabledChange = app::updateRelaySettings,
                    onRelayServerUrlChange = app::updateRelayServerUrl,
                    onTechnicalUnlock = { onTechnicalUnlockedChange(true) },
                    onTechnicalClick = { navController.navigate(Routes.Technical) },
                )
            }
            // Every access and settings button here goes through requestPermissions,
            // openNotificationSettings or openSystemScreen, so each one falls back the same way
            // when it fails.
            composable(Routes.Readiness) {
                ReadinessScreen(
                    readiness = readiness.value,
                    onBack = PopBackStackAction(navController),
                    onRequestNearbyAccess = {
                        requestPermissions(NearbyPermissions.initialRequestPermissions(context))
                    },
                    onRequestNotificationAccess = { requestPermissions(NearbyPermissions.notificationPermissions()) },
                    onOpenNotificationSettings = { openNotificationSettings(context, null) },
                    onOpenMessageAlertSettings = { openNotificationSettings(context, NearbyNotifier.ChannelMessages) },
                    onOpenRequestAlertSettings = { openNotificationSettings(context, NearbyNotifier.ChannelRequests) },
                    onOpenPriorityAlertSettings = { openNotificationSettings(context, NearbyNotifier.ChannelPriority) },
                    onOpenFindingAlertSettings = { openNotificationSettings(context, NearbyNotifier.ChannelFinding) },
                    onOpenServiceStatusSettings = { openNotificationSettings(context, NearbyNotifier.ChannelService) },
                    onOpenCallAlertSettings = {
                        if (readiness.value.incomingCallChannelReady && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            // Used only on API 34 and later, where this settings action exists,
                            // and only once the call channel is ready; in every other case the
                            // calls channel settings page is opened.
                            openSystemScreen(
                                context,
                                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri(context)),
                            )
                        } else {
                            // Also reached on API 34 and later when incomingCallChannelReady is
                            // false.
                            openNotificationSettings(context, NearbyNotifier.ChannelCalls)
                        }
                    },
                    onOpenRadioSettings = { openSystemScreen(context, Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
                    onRequestMicrophoneAccess = { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO)) },
                    onOpenBatterySettings = {
                        openSystemScreen(
                            context,
                            if (readiness.value.backgroundRestricted) {
                                // A background-restricted app is sent to its own details page.
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context))
                            } else {
                                // Any other case opens the system list of battery optimization
                                // exemptions.
                                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                            },
                        )
                    },
                    onTestAlert = { app.notifier.testAlert() },
                )
            }
            composable(Routes.Technical) {
                // Hiding technical mode locks it, and a locked mode has no screen to stay on.
                if (!technicalUnlocked) LaunchedEffect(Unit, block = popBackStackAction(navController))
                // The screen still composes for one frame while locked; the LaunchedEffect above
                // then pops it off the back stack.
                TechnicalDiagnosticsScreen(
                    diagnostics = app.diagnostics,
                    onBack = PopBackStackAction(navController),
                    onHideTechnical = { onTechnicalUnlockedChange(false); navController.popBackStack() },
                    onStopOffgrid = onStopOffgrid,
                    rangeTest = app.callRangeTestSettingsStore,
                )
            }
        }
        // After the NavHost, whose graph is set as it composes: a cold-start route needs it.
        LaunchedEffect(pendingRoute) { handlePendingRoute(pendingRoute, navController, onRouteHandled) }
    }

    // Placed outside the Scaffold, so the dialog appears over whatever route is showing whenever
    // the coordinator holds an incoming request.
    uwb.incomingRequest?.let { request ->
        val name = people.firstOrNull { it.id == request.peerId }?.name ?: "A friend"
        // onDismissRequest does nothing, so tapping outside or pressing back leaves the dialog
        // open; only one of the three buttons resolves it.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("$name wants to find you") },
            text = { Text("Ultra-wideband ranging shows them your distance and direction.") },
            confirmButton = {
                Column {
                    // The finder route opens only when the coordinator accepts the decision; a
                    // false result keeps the current screen.
                    TextButton(onClick = {
                        if (app.uwbCoordinator.respondToIncoming(FindDecision.AllowNow)) {
                            navController.navigate(Routes.finder(request.peerId))
                        }
                    }) { Text("Allow now") }
                    // Behaves like Allow now on screen; any lasting effect of AlwaysAllow is
                    // applied inside the coordinator.
                    TextButton(onClick = {
                        if (app.uwbCoordinator.respondToIncoming(FindDecision.AlwaysAllow)) {
                            navController.navigate(Routes.finder(request.peerId))
                        }
                    }) { Text("Always allow") }
                }
            },
            dismissButton = {
                TextButton(onClick = { app.uwbCoordinator.respondToIncoming(FindDecision.Reject) }) { Text("Decline") }
            },
        )
    }
}

/**
 * Each item's icon is picked from the selection state: the filled icon when its route is current,
 * the outlined icon otherwise.
 */
@Composable
private fun MainBottomBar(navController: NavHostController, currentRoute: String?) {
    NavigationBar {
        MainDestinations.forEach { destination ->
            val selected = currentRoute == destination.route
            NavigationBarItem(
                selected = selected,
                onClick = { navigateToMain(navController, destination.route) },
                icon = {
                    Icon(if (selected) destination.selectedIcon else destination.unselectedIcon, contentDescription = null)
                },
                label = { Text(destination.label) },
            )
        }
    }
}

/**
 * Used both by the bottom bar and by the People link on Messages, so every switch between main
 * tabs follows these same back stack rules.
 */
private fun navigateToMain(navController: NavHostController, route: String) {
    navController.navigate(route) {
        // Pops back to the start destination and saves the state of the popped screens, so People
        // → Messages → People leaves a single People entry instead of stacking copies.
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        // Reselecting the current tab does not push a second copy of it.
        launchSingleTop = true
        // A tab that was left earlier comes back with the state saved by popUpTo, such as its
        // scroll position.
        restoreState = true
    }
}

/**
 * Picks the first pending incoming request from this person; with none, it returns null and the
 * ?.let callers do nothing.
 */
private fun incomingFriendRequestId(snapshot: BackendSnapshot, personId: String): String? =
    snapshot.friendRequests.firstOrNull {
        it.peerId == personId && it.direction == Direction.Incoming && it.status == RequestStatus.Pending
    }?.id

/** The same switch as the quick settings tile: the stored flag, then start or stop the service. */
private fun setServiceEnabled(app: OffgridApplication, enabled: Boolean) {
    // The stored flag is written before starting, because startIfEnabled only starts the service
    // when that flag is on.
    OffgridServiceState.setEnabled(app, enabled)
    if (enabled) {
        OffgridServiceState.startIfEnabled(app, app.diagnostics, "settings")
    } else if (!app.stopService(Intent(app, NearbyService::class.java))) {
        OffgridServiceState.markRunning(app, false)
    }
}

/**
 * The outcome of startOutgoing decides the next step: a call screen, a microphone permission
 * request, or a toast.
 */
private fun startCall(context: Context, personId: String, requestPermissions: (Array<String>) -> Unit) {
    when (val result = CallRuntime.get(context).coordinator.startOutgoing(personId)) {
        is CallStartResult.Started -> context.startActivity(Intent(context, CallActivity::class.java))
        // Only the microphone is requested; the user has to tap call again after granting it.
        CallStartResult.PermissionDenied -> requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO))
        else -> Toast.makeText(context, "Call not started: ${result.javaClass.simpleName}", Toast.LENGTH_SHORT).show()
    }
}

private fun requestQuickSettingsTile(context: Context) {
    // requestAddTileService exists only from API 33, so older devices get instructions instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Toast.makeText(context, "Add Offgrid from the Quick Settings editor", Toast.LENGTH_SHORT).show()
        return
    }
    // A null StatusBarManager skips the request silently, and the empty result callback ignores
    // whether the user added the tile.
    context.getSystemService(StatusBarManager::class.java)?.requestAddTileService(
        ComponentName(context, OffgridQuickSettingsTileService::class.java),
        context.getString(R.string.quick_settings_tile_label),
        Icon.createWithResource(context, R.drawable.ic_quick_settings_offgrid),
        ContextCompat.getMainExecutor(context),
    ) {}
}

/**
 * Builds a package: URI for the app, which the app-details and full-screen-intent settings actions
 * expect.
 */
private fun packageUri(context: Context): Uri = Uri.fromParts("package", context.packageName, null)

private fun openNotificationSettings(context: Context, channelId: String?) {
    // With no channel id, the app-level notification settings open; otherwise the page for that
    // single channel opens.
    val intent = if (channelId == null) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
    } else {
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
    }
    // The package extra is added in both cases, because each settings screen needs to know which
    // app to show.
    openSystemScreen(context, intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName))
}

/** Opens a system settings screen; a device without that screen gets the app's details page. */
private fun openSystemScreen(context: Context, intent: Intent) {
    // If the requested screen fails to start, the app details page is tried next; a failure there
    // is caught and ignored.
    runCatching { context.startActivity(intent) }.onFailure {
        runCatching { context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context))) }
    }
}
