// Stand-in for the Play Games players service (play-services-games, not served here). It keeps the
// signed-in player's friends and whether the player agreed to share them, as the service's own data
// that whoever plays the service sets up. The consent and compare screens belong to the host; the
// service can't be reached while the device has no network.
package com.google.android.gms.games

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Games {
    @JvmField
    val friends = mutableListOf<Player>()

    @JvmField
    var friendsConsent = false

    /**
     * The account is ignored; the library binds the client to it.
     */
    @JvmStatic
    fun getPlayersClient(activity: Activity, account: GoogleSignInAccount) = PlayersClient(activity)
}

class Player(val playerId: String)

/**
 * No get(index) here, unlike the library's data buffers.
 */
class PlayerBuffer(private var players: List<Player>) : Iterable<Player> {
    val count: Int
        get() = players.size

    override fun iterator() = players.iterator()

    fun release() {
        players = emptyList()
    }
}

class AnnotatedData<T>(private val data: T?) {
    fun get() = data
}

class FriendsResolutionRequiredException(status: Status) : ResolvableApiException(status)

class PlayersClient internal constructor(private val activity: Activity) {
    private var loaded = 0

    /** The first page of friends; without the player's consent it fails with the consent screen. */
    fun loadFriends(pageSize: Int, forceReload: Boolean): Task<AnnotatedData<PlayerBuffer>> {
        // forceReload is never read; in the library, true drops cached data.
        if (activity.getSystemService(ConnectivityManager::class.java).activeNetwork == null) {
            return Tasks.forException(ApiException(Status(CommonStatusCodes.NETWORK_ERROR)))
        }
        if (!Games.friendsConsent) {
            val consent = PendingIntent.getActivity(activity, 0, Intent(ACTION_FRIENDS_CONSENT), PendingIntent.FLAG_IMMUTABLE)
            return Tasks.forException(FriendsResolutionRequiredException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, consent)))
        }
        loaded = 0
        return loadMoreFriends(pageSize)
    }

    fun loadMoreFriends(pageSize: Int): Task<AnnotatedData<PlayerBuffer>> {
        val page = Games.friends.drop(loaded).take(pageSize)
        loaded += page.size
        return Tasks.forResult(AnnotatedData(PlayerBuffer(page)))
    }

    /**
     * Builds a plain intent with this stub's own action and extras, where the library's opens Play
     * Games' profile comparison.
     */
    fun getCompareProfileIntentWithAlternativeNameHints(
        otherPlayerId: String,
        otherPlayerInGameName: String,
        currentPlayerInGameName: String,
    ): Task<Intent> = Tasks.forResult(
        Intent(ACTION_COMPARE_PROFILE)
            .putExtra(EXTRA_OTHER_PLAYER_ID, otherPlayerId)
            .putExtra(EXTRA_OTHER_PLAYER_NAME, otherPlayerInGameName)
            .putExtra(EXTRA_CURRENT_PLAYER_NAME, currentPlayerInGameName)
    )

    companion object {
        const val ACTION_FRIENDS_CONSENT = "com.google.android.gms.games.FRIENDS_CONSENT"
        const val ACTION_COMPARE_PROFILE = "com.google.android.gms.games.COMPARE_PROFILE"
        const val EXTRA_OTHER_PLAYER_ID = "otherPlayerId"
        const val EXTRA_OTHER_PLAYER_NAME = "otherPlayerInGameName"
        const val EXTRA_CURRENT_PLAYER_NAME = "currentPlayerInGameName"
    }
}
