/*
 * Builds a GoogleMap whose calls land in java.lang.reflect.Proxy objects that answer by method
 * name. The map proxy stores the camera position, the style flag, the two click listeners and each
 * added marker; the marker proxies read and write that marker's state. init installs proxies into
 * CameraUpdateFactory and BitmapDescriptorFactory, so camera updates carry a plain CameraPosition
 * and icons carry the Bitmap itself, which the map proxy unwraps again. These factory settings are
 * static, so a MapHost has to exist before the app builds camera updates or icons; ParkTest
 * creates it before building MapActivity.
 */
package com.elrinex.parcoin

import android.graphics.Bitmap
import android.graphics.Point
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zzi
import com.google.android.gms.internal.maps.zzx
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.internal.IUiSettingsDelegate
import com.google.android.gms.maps.internal.zzal
import com.google.android.gms.maps.internal.zzat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.lang.reflect.Proxy

/**
 * Plays the map engine that Google Play services would load: a GoogleMap over a stand-in of its
 * delegate that keeps the camera, the style and the markers, and lets a test tap them.
 */
class MapHost {
    /**
     * Removal only sets the flag, so markers keeps its order and indices and tests can address
     * markers[0] or markers[1] after a marker was removed.
     */
    class MarkerState(var position: LatLng, val title: String?, var icon: Bitmap?, var removed: Boolean = false)

    /**
     * Every marker ever added, in order, removed ones included; shown() gives the live ones.
     */
    val markers = mutableListOf<MarkerState>()
    /**
     * The camera starts at (0, 0) with zoom 0 until the app moves it.
     */
    var camera = CameraPosition(LatLng(0.0, 0.0), 0f, 0f, 0f)
    var styled = false
    /**
     * The listeners the app registers; tapMarker and tapMap fail on !! if the app never set them.
     */
    private var markerClick: zzat? = null
    private var mapClick: zzal? = null
    /**
     * One proxy per marker state, so every lookup of a marker gives the same object, which the
     * "zzC" answer compares against.
     */
    private val delegates = mutableMapOf<MarkerState, zzx>()

    /**
     * Methods not named here return the defaults that proxy() supplies.
     */
    val map = GoogleMap(proxy(IGoogleMapDelegate::class.java) { name, args ->
        when (name) {
            "setMapStyle" -> true.also { styled = true }
            "getUiSettings" -> proxy(IUiSettingsDelegate::class.java) { _, _ -> null }
            "getCameraPosition" -> camera
            "getProjection" -> projection()
            "moveCamera", "animateCamera" -> { camera = ObjectWrapper.unwrap(args[0] as IObjectWrapper) as CameraPosition; null }
            "setOnMarkerClickListener" -> { markerClick = args[0] as zzat?; null }
            "setOnMapClickListener" -> { mapClick = args[0] as zzal?; null }
            "addMarker" -> (args[0] as MarkerOptions).let { o ->
                MarkerState(o.position, o.title, icon(o.icon)).also { markers.add(it) }.let(::marker)
            }
            else -> null
        }
    })

    init {
        // A camera update made here wraps a CameraPosition, which the map's "moveCamera" and
        // "animateCamera" answers unwrap into camera; "newLatLngZoom" keeps only target and zoom,
        // with tilt and bearing 0.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate::class.java) { name, args ->
            when (name) {
                "newLatLngZoom" -> ObjectWrapper.wrap(CameraPosition(args[0] as LatLng, args[1] as Float, 0f, 0f))
                "newCameraPosition" -> ObjectWrapper.wrap(args[0]!!)
                else -> null
            }
        })
        // A descriptor for "zzg" wraps the Bitmap argument itself, so icon() can unwrap it to read
        // pixels.
        BitmapDescriptorFactory.zza(proxy(zzi::class.java) { name, args -> if (name == "zzg") ObjectWrapper.wrap(args[0]!!) else null })
    }

    fun shown() = markers.filter { !it.removed }

    /**
     * Hands the registered listener the proxy of the first live marker with that title.
     */
    fun tapMarker(title: String) = markerClick!!.zzb(marker(shown().first { it.title == title }))

    /**
     * The map is always tapped at (0, 0).
     */
    fun tapMap() = mapClick!!.zzb(LatLng(0.0, 0.0))

    /**
     * A marker added without an icon keeps a null icon.
     */
    private fun icon(descriptor: BitmapDescriptor?) = descriptor?.let { ObjectWrapper.unwrap(it.zza()) as Bitmap }

    /**
     * getOrPut keeps one proxy per state, built on first use.
     */
    private fun marker(state: MarkerState): zzx = delegates.getOrPut(state) {
        proxy(zzx::class.java) { name, args ->
            when (name) {
                "zzi" -> state.position
                "zzl" -> state.title
                "zzn" -> { state.removed = true; null }
                "zzs" -> { state.icon = ObjectWrapper.unwrap(args[0] as IObjectWrapper) as Bitmap; null }
                "zzu" -> { state.position = args[0] as LatLng; null }
                "zzC" -> args[0] === delegates[state]
                "zzg" -> System.identityHashCode(state)
                else -> null
            }
        }
    }

    /** 100 000 px a degree around the camera's target, which sits at (540, 960). */
    private fun projection() = proxy(IProjectionDelegate::class.java) { name, args ->
        when (name) {
            "toScreenLocation" -> (args[0] as LatLng).let {
                // A point 0.001° east of the camera target maps to x = 540 + 100 = 640; northern
                // points get smaller y, and toInt cuts fractions toward zero.
                ObjectWrapper.wrap(Point(540 + ((it.longitude - camera.target.longitude) * 1e5).toInt(), 960 - ((it.latitude - camera.target.latitude) * 1e5).toInt()))
            }
            "fromScreenLocation" -> (ObjectWrapper.unwrap(args[0] as IObjectWrapper) as Point).let {
                // The inverse of toScreenLocation: Point(640, 960) gives the target's latitude and
                // a longitude 0.001° further east.
                LatLng(camera.target.latitude - (it.y - 960) / 1e5, camera.target.longitude + (it.x - 540) / 1e5)
            }
            else -> null
        }
    }

    /**
     * A Proxy handler returning null for a method with a primitive return type throws
     * NullPointerException, so null answers become false or zero for those types.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: emptyArray()) ?: when (method.returnType) {
                // An answer of false passes through unchanged, since only null is replaced.
                java.lang.Boolean.TYPE -> false
                java.lang.Float.TYPE -> 0f
                java.lang.Integer.TYPE -> 0
                else -> null
            }
        } as T
}
