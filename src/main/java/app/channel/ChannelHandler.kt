/*
 * Routes calls from several unrelated callback interfaces through one object: the integer
 * kind picks the behaviour, and payload holds the object that behaviour casts and acts on.
 * The secondary constructors ignore their extra arguments and only fix the tag and payload.
 * Message-channel callbacks read positional argument lists and answer through the reply object
 * exactly once, with an error outcome when the work throws. The larger part answers Bluetooth and
 * audio-relay method calls by delegating to a MainActivity payload, replying with maps, booleans,
 * null or coded errors.
 */
package app.channel

import A2.q_2

import J1.z_2

import J2.P_2

import a0.D_2
import a0.G_2
import a0.J_2
import a0.M_2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.webkit.WebStorage

import app.receiver.BluetoothHostTask

import com.example.frontend.MainActivity

import common.KeyValuePair

import errors.Errors

import h0.A_2
import h0.i0_2
import h0.l0_2

import java.io.IOException

import messaging.MessageHandler

import kotlin.concurrent.thread

import org.json.JSONException
import org.json.JSONObject

import q0.y_2

/**
 * Every override switches on kind and casts payload to the type that tag expects, so a
 * mismatched pair fails with ClassCastException at the first call rather than at construction.
 */
class ChannelHandler(
    @JvmField val kind: Int,
    @JvmField val payload: Any?,
) : B2.c_2, B0.g_2, MessageReply, MessageHandler, K2.c_2, I1.e_2, d0.c_2, I1.i_2, d0.h_2, l0_2, y_2 {

    /**
     * Forwards only kind and payload; owner is not stored.
     */
    constructor(owner: i0.a_2?, payload: Any?, kind: Int) : this(kind, payload)

    /**
     * Always uses tag 25, whose branch in b only casts its target; position is discarded.
     */
    constructor(owner: i0.a_2?, payload: Any?, position: Long) : this(25, payload)

    /**
     * Always uses tag 26, so b falls into its else branch and copies payload.a into the target's v
     * field; source, error and flag are discarded.
     */
    constructor(
        owner: i0.a_2?,
        source: t0.v_2?,
        payload: t0.A_2?,
        error: IOException?,
        flag: Boolean,
    ) : this(26, payload)

    /**
     * Each branch sends one reply: listOf(result) when the work completes, or Errors.wrapError
     * with the caught Throwable. The payload and argument casts sit before each try, so a
     * malformed argument list throws out of this method instead of being replied.
     */
    override fun onMessage(message: Any?, reply: MessageReply) {
        when (kind) {
            6 -> {
                val api = payload as J2.k_2
                val args = message as List<Any?>
                val identifierArg = args[0] as Long
                // Throwable rather than Exception is caught, so even errors raised by the
                // registration call become a reply instead of escaping into the channel.
                val wrapped = try {
                    (api.a.l as J2.d_2).a(identifierArg, J2.q_2(api))
                    listOf(null)
                } catch (exception: Throwable) {
                    Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }

            7 -> {
                val api = payload as J2.k_2
                val args = message as List<Any?>
                val identifierArg = args[0] as Long
                // The list must hold a Long identifier at index 0 and a String at index 1; extra
                // elements are ignored.
                val stringArg = args[1] as String
                val wrapped = try {
                    (api.a.l as J2.d_2).a(identifierArg, J2.v_2(stringArg, api))
                    listOf(null)
                } catch (exception: Throwable) {
                    Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }

            8 -> {
                val args = message as List<Any?>
                val error = args[0] as SslError
                val errorType =
                    args[1] as P_2
                val wrapped = try {
                    // Error type ordinal to SslError code
                    val errorCode = when (errorType.ordinal) {
                        0 -> SslError.SSL_DATE_INVALID
                        1 -> SslError.SSL_EXPIRED
                        2 -> SslError.SSL_IDMISMATCH
                        3 -> SslError.SSL_INVALID
                        4 -> SslError.SSL_NOTYETVALID
                        5 -> SslError.SSL_UNTRUSTED
                        // This throw is inside the try, so the caller receives the Errors.wrapError reply
                        // carrying this message rather than a crash; ordinals above 6 fall through
                        // to -1 instead.
                        6 -> {
                            throw IllegalArgumentException("$errorType doesn't represent a native value.")
                        }

                        else -> -1
                    }
                    // The reply carries a Boolean, e.g. ordinal 1 maps to SSL_EXPIRED and answers
                    // whether that flag is set on the SslError.
                    listOf(error.hasError(errorCode))
                } catch (exception: Throwable) {
                    Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }

            else -> {
                // Used for every tag not listed above; registers the process-wide WebStorage
                // instance under the given identifier.
                val api = payload as J2.k_2
                val args = message as List<Any?>
                val identifierArg = args[0] as Long
                val wrapped = try {
                    (api.a.l as J2.d_2).a(identifierArg, WebStorage.getInstance())
                    listOf(null)
                } catch (throwable: Throwable) {
                    Errors.wrapError(throwable)
                }
                reply.reply(wrapped)
            }
        }
    }

    override fun accept(event: Any?) {
        val item = event as Y0.a_2

        // The event is cast to Y0.a_2 before the tag is checked, so every tag requires that type.
        when (kind) {
            12 -> {
                val target = payload as Y0.h_2
                val entry = Y0.g_2(item.b, R.c_2.k(item.a, item.c))
                // The entry is appended to target.c before the threshold test, so the list keeps
                // every entry even when it is not forwarded.
                target.c.add(entry)
                val threshold = target.j
                // When target.j holds the sentinel -9223372036854775807L every entry is forwarded;
                // otherwise only entries at or past it, e.g. with j = 1000 an entry with b = 1000
                // is forwarded and one with b = 999 is only stored.
                val flag = threshold == -9223372036854775807L || item.b >= threshold
                if (flag) {
                    target.a(entry)
                }
            }

            else -> (payload as z_2).a(item)
        }
    }

    /**
     * Returns its input unchanged; the cast only makes a non-V0.u_2 input fail here.
     */
    override fun apply(input: Any?): Any? {
        val value = input as V0.u_2
        return value
    }

    override fun b(target: Any?) {
        when (kind) {
            17 -> (target as M_2).y(payload as D_2)
            18 -> (target as M_2).h(payload as a0.e_2)
            19 -> (target as M_2).d(payload as c0.c_2)
            20 -> (target as M_2).y((payload as A_2).a.K)
            21 -> (target as M_2).f(payload as G_2)
            22 -> (target as M_2).n(payload as List<Nothing>)
            23 -> {
                val state = target as i0.i_2
                val delta = payload as h0.g_2

                // Adds to the current offsets instead of replacing them, e.g. x = 3 with delta.g =
                // 2 becomes 5, so repeated calls accumulate.
                state.x += delta.g
                state.y += delta.e
            }

            24 -> (target as i0.i_2).n = payload as J_2
            // Performs no update; the cast still rejects a target of the wrong type.
            25 -> target as i0.i_2
            else -> {
                // Reached by tag 26 from the five-argument constructor and by any tag not listed
                // above.
                val state = target as i0.i_2
                state.v = (payload as t0.A_2).a
            }
        }
    }

    /**
     * True when the view is an instance of at least one class in the array; an empty array, or a
     * null view, gives false because isInstance(null) is false.
     */
    override fun c(view: View?): Boolean {
        val classes = payload as Array<Class<*>>
        val flag = classes.any { klass -> klass.isInstance(view) }
        return flag
    }

    override fun d(time: Long): Long {
        val source = payload as B0.v_2
        // Multiplies before dividing so the fraction is kept, e.g. time 2,000,000 with e = 44,100
        // gives 88,200, which is then handed to d0.t_2.k with the bounds 0 and j - 1.
        val position = time * source.e / 1000000L
        return d0.t_2.k(position, 0L, source.j - 1L)
    }

    override fun e(target: Any?): Int {
        val candidate = target as q0.l_2
        val reference = payload as a0.q_2
        val expected = reference.m
        val name = candidate.b
        // Either form of the name is accepted; candidate.c is evaluated only when a name matches
        // because && short-circuits.
        val nameMatches = name.equals(expected) || name.equals(q0.z_2.b(reference))
        return if (nameMatches && candidate.c(reference, false)) 1 else 0
    }

    override fun reply(message: Any?) {
        when (kind) {
            0 -> {
                // A null message, or one whose JSON cannot be read, counts as not handled and
                // passes false on.
                val booleanValue = if (message == null) {
                    false
                } else {
                    try {
                        (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                        false
                    }
                }
                ((payload as q2.p_2).a as a0.n_2).d(booleanValue)
            }

            else -> {
                val longValue = (payload as J2.i_2).j
                // A list of two or more elements is read as an error envelope of code, message and
                // details; a list of zero or one element is treated as success and does nothing.
                if (message is List<*>) {
                    val envelope = message
                    if (envelope.size > 1) {
                        val code = envelope[0] as String
                        val helpfulComment = envelope[1] as String
                        Errors.createFailure(J2.a_2(code, helpfulComment, envelope[2] as String?))
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $longValue")
                    }
                } else {
                    // Any non-list reply, including null, is reported as a failure to reach the
                    // removeStrongReference channel.
                    Errors.createFailure(J2.a_2("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.", ""))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $longValue")
                }
            }
        }
    }

    fun commitContent(content: A2.a_2, flags: Int, bundle: Bundle?): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        val permissionBundle = run {
            // Below API 25, or when bit 1 of flags is clear, no permission is requested and the
            // caller's bundle is used unchanged.
            if (sdkInt < 25) return@run bundle
            if ((flags and 1) == 0) return@run bundle
            try {
                (content.k as I.h_2).t()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                // run is inline, so this return leaves commitContent itself with false and no
                // content is sent.
                return false
            }
            val inputContentInfo = (content.k as I.h_2).o() as Parcelable
            val updatedOpts = if (bundle == null) {
                Bundle()
            } else {
                // The bundle is copied before the extra is added, so the caller's bundle is not
                // changed.
                Bundle(bundle)
            }
            updatedOpts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo)
            return@run updatedOpts
        }
        val inputContentInfo = content.k as I.h_2
        val clipData = ClipData(
            inputContentInfo.getDescription(),
            ClipData.Item(inputContentInfo.q())
        )
        val builder: G.d_2
        // API 31 and later use the A2.a_2 builder; older versions fill the same clip and value
        // into a G.e_2 by field.
        builder = if (sdkInt >= 31) {
            A2.a_2(clipData, 2)
        } else {
            val legacyBuilder = G.e_2()
            legacyBuilder.k = clipData
            legacyBuilder.l = 2
            legacyBuilder
        }
        builder.h(inputContentInfo.A())
        builder.c(permissionBundle)
        val result = G.P_2.g(payload as n.v_2, builder.b())
        // Success is signalled by G.P_2.g returning null; any non-null result reports false.
        return result == null
    }

    /**
     * Tag 15 yields an h0.k_2 payload and every other tag a ChannelHandler payload, so a payload
     * of another type throws here.
     */
    override fun get(): Any? = when (kind) {
        15 -> payload as h0.k_2
        else -> payload as ChannelHandler
    }

    override fun m(
        handler: Handler?,
        firstListener: A_2?,
        secondListener: A_2?,
        thirdListener: A_2?,
        fourthListener: A_2?,
    ): Array<i0_2> {
        val configContainer = payload as k2.b_2
        // The handler and all four listeners pass through unchanged to the default factory built
        // from configContainer.j_2.
        val rawRenderers = f0.n_2(configContainer.j_2, 6).m(handler, firstListener, secondListener, thirdListener, fourthListener)
        // One extra renderer appended after the default ones
        val rendererList = rawRenderers + k2.a_2(configContainer)
        return rendererList
    }

    /**
     * Every branch replies once and returns; any Exception thrown inside is logged and reported as
     * native_error instead of escaping to the channel.
     */
    override fun onMethodCall(call: B2.n_2, result: B2.p_2) {
        val activity = payload as MainActivity
        try {
            when (call.a) {
                "prepare" -> {
                    // Checks run in order: no adapter gives unsupported, a missing
                    // BLUETOOTH_CONNECT grant on API 31+ gives permission, a disabled adapter
                    // gives disabled, and only then is ready true.
                    if (BluetoothAdapter.getDefaultAdapter() == null) {
                        (result as q_2).success(
                            mapOf(
                                "ready" to false,
                                "reason" to "unsupported",
                            ),
                        )
                        return
                    }
                    if (android.os.Build.VERSION.SDK_INT >= 31 &&
                        activity.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED
                    ) {
                        // The permission dialog is started but the reply is sent at once, so the
                        // caller has to call prepare again after the user answers.
                        activity.requestBluetoothPermissions()
                        (result as q_2).success(
                            mapOf(
                                "ready" to false,
                                "reason" to "permission",
                            ),
                        )
                        return
                    }
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    if (!adapter.isEnabled) {
                        try {
                            activity.startActivityForResult(
                                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                                MainActivity.REQ_ENABLE_BT,
                            )
                        } catch (error: Exception) {
                            // A failed enable request is only logged; the reply still reports
                            // disabled.
                            Log.w("MuxRelay", "cannot request bluetooth enable: ${error.message}")
                        }
                        (result as q_2).success(
                            mapOf(
                                "ready" to false,
                                "reason" to "disabled",
                            ),
                        )
                        return
                    }
                    (result as q_2).success(
                        mapOf(
                            "ready" to true,
                        ),
                    )
                }

                "bondedDevices" -> {
                    // When Bluetooth is not ready the answer is an empty list rather than an
                    // error.
                    if (!activity.isBluetoothReady()) {
                        (result as q_2).success(emptyList<Any?>())
                        return
                    }
                    (result as q_2).success(MainActivity.pairedDevices())
                }

                "startDiscovery" -> {
                    if (!activity.isBluetoothReady()) {
                        (result as q_2).success(false)
                        return
                    }
                    (result as q_2).success(activity.startDiscovery())
                }

                "stopDiscovery" -> {
                    runCatching {
                        // runCatching and the safe call absorb both a missing adapter and any
                        // failure, so the answer is always true.
                        BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
                    }
                    (result as q_2).success(true)
                }

                "calibrateConnection" -> {
                    // Calibration needs host mode and at least one connected listener; otherwise
                    // the caller gets the not_host error.
                    if (!activity.hostMode || activity.listeners.isEmpty()) {
                        (result as q_2).error(
                            "not_host",
                            "Conecta un oyente antes de calibrar",
                            null,
                        )
                        return
                    }
                    activity.startCalibrationIfIdle()
                    (result as q_2).success(null)
                }

                "pair" -> {
                    val address = call.a<String>("address")
                    if (!activity.isBluetoothReady()) {
                        (result as q_2).success(false)
                        return
                    }
                    if (address == null) {
                        (result as q_2).success(false)
                        return
                    }
                    // An address getRemoteDevice rejects becomes null here and is answered with
                    // false instead of reaching the outer catch.
                    val device = runCatching {
                        BluetoothAdapter.getDefaultAdapter()!!.getRemoteDevice(address)
                    }.getOrNull()
                    if (device == null) {
                        (result as q_2).success(false)
                        return
                    }
                    (result as q_2).success(
                        device.bondState == BluetoothDevice.BOND_BONDED ||
                            runCatching { device.createBond() }.getOrDefault(false),
                    )
                }

                "connect" -> {
                    val address = call.a<String>("address")
                    // Unlike pair, connect answers with coded errors, and success(null) only means
                    // connectTo returned, not that a link is open.
                    if (!activity.isBluetoothReady()) {
                        (result as q_2).error("not_ready", "Bluetooth no está listo", null)
                        return
                    }
                    if (address == null) {
                        (result as q_2).error("invalid_device", "Falta la dirección Bluetooth", null)
                        return
                    }
                    activity.connectTo(address)
                    (result as q_2).success(null)
                }

                "disconnect" -> {
                    activity.disconnectAll(true)
                    (result as q_2).success(null)
                }

                "startHost" -> {
                    if (!activity.isBluetoothReady()) {
                        (result as q_2).error("not_ready", "Bluetooth no está listo", null)
                        return
                    }
                    // Existing links are closed first and the generation is read afterwards, so
                    // the accept loop receives the value current after disconnecting.
                    activity.disconnectAll(false)
                    val generation = activity.generation.get()
                    activity.hostMode = true
                    // The accept loop runs on its own thread, so the reply is sent without waiting
                    // for any listener to arrive.
                    thread(start = true, name = "mux-bluetooth-host") {
                        BluetoothHostTask(activity, generation).invoke()
                    }
                    (result as q_2).success(null)
                }

                "rejectListener" -> {
                    // A missing address becomes an empty key; the pending socket is closed if
                    // present, close failures are ignored, and the rejection event and true reply
                    // are sent even when nothing was pending.
                    val address = call.a<String>("address").orEmpty()
                    activity.pendingRequests.remove(address)?.let { pending ->
                        try {
                            pending.socket.close()
                        } catch (ignored: Exception) {
                        }
                    }
                    activity.sendEvent("listener_rejected", KeyValuePair("address", address))
                    (result as q_2).success(true)
                }

                "acceptListener" -> {
                    val address = call.a<String>("address").orEmpty()
                    val pending = activity.pendingRequests.remove(address)
                    // The reply tells whether a pending request existed; the relay is opened only
                    // in that case.
                    val accepted = pending != null
                    pending?.let {
                        activity.openHostRelay(it.socket, it.address, it.name)
                    }
                    (result as q_2).success(accepted)
                }

                "startAudioRelay" -> {
                    // Only url is required; title defaults to Audio MUX, id to an empty string,
                    // and both times to 0, read as Number so Int or Long values both convert.
                    val source = call.a<String>("url") ?: run {
                        (result as q_2).error("invalid_url", "Falta la fuente de audio", null)
                        return
                    }
                    val title = call.a<String>("title") ?: "Audio MUX"
                    val itemId = call.a<String>("id") ?: ""
                    val duration = call.a<Number>("durationMs")?.toLong() ?: 0L
                    val position =
                        call.a<Number>("positionMs")?.toLong()
                            ?: 0L

                    activity.startPlayback(
                        duration,
                        position,
                        source,
                        title,
                        itemId,
                    )
                    (result as q_2).success(null)
                }

                "sendRemoteCommand" -> {
                    // A missing command answers false instead of an error.
                    val command = call.a<String>("command") ?: run {
                        (result as q_2).success(false)
                        return
                    }
                    val position =
                        call.a<Number>("positionMs")?.toLong()
                            ?: 0L
                    (result as q_2).success(activity.sendRemoteCommand(command, position))
                }

                "stopAudioRelay" -> {
                    activity.stopSending(true)
                    // The wake-lock release is attempted only after sending has been stopped.
                    activity.releaseWakeLockIfIdle()
                    (result as q_2).success(null)
                }

                else -> (result as q_2).notImplemented()
            }
        } catch (error: Exception) {
            // The log keeps the exception class name, and the reply falls back to a fixed message
            // when the exception has none.
            Log.w("MuxRelay", "method ${call.a} failed: ${error.javaClass.simpleName}: ${error.message}")
            (result as q_2).error(
                "native_error",
                error.message ?: "Error de Bluetooth",
                null,
            )
        }
    }
}
