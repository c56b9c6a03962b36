/*
 * Tracks whether the paired phone is reachable by combining three signals kept in this object: the
 * Bluetooth adapter state, a Wearable capability lookup, and an ACL link flag persisted in
 * preferences along with the phone's address. init loads the stored address and ACL flag; the
 * capability is resolved lazily by isPhoneConnected on first use and can later be pushed in by
 * setCapabilityConnected. ACL updates count only when they come from the stored phone address, and
 * a disconnect tears down any file transfer in progress.
 */
package com.samsung.android.gallery.watch.utils

import android.bluetooth.BluetoothAdapter

import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Wearable
import com.samsung.android.gallery.support.preference.GalleryPreference
import com.samsung.android.gallery.support.trace.Trace
import com.samsung.android.gallery.support.utils.AppResources
import com.samsung.android.gallery.support.utils.Log
import com.samsung.android.gallery.watch.satransfer.sender.FileSenderSession
import com.samsung.android.gallery.watch.satransfer.sender.SenderConst.State
import com.samsung.android.gallery.watch.satransfer.service.WGalleryReceiveService
import com.samsung.android.gallery.watch.satransfer.utils.SenderMessage

import java.util.concurrent.ExecutionException

object NetworkUtils {
    /**
     * Address of the paired phone, loaded from and saved to preferences under
     * phone_device_address.
     */
    private var mPhoneDeviceId: String? = null
    /**
     * Null means the capability has not been looked up yet; once initCapability or
     * setCapabilityConnected has run it is never null again.
     */
    private var mIsCapabilityConnected: Boolean? = null
    private var mIsAclConnected = false

    fun init() {
        initPhoneDeviceId()
        initAclStatus()
    }

    fun initPhoneDeviceId() {
        Trace.beginSection("initPhoneDeviceId")
        // The preference is read only while no address is cached; if none is stored and the first
        // launch has completed, a welcome message request is sent.
        if (mPhoneDeviceId == null) {
            mPhoneDeviceId = GalleryPreference.getInstance()!!
                    .loadString("phone_device_address", null)
            val firstLaunchComplete = GalleryPreference.getInstance()!!
                    .loadBoolean("is_first_launch_completed", false)
            if (mPhoneDeviceId == null && firstLaunchComplete) {
                SenderMessage.sendWelcomeMessageRequest(AppResources.getContext())
            }
        }
        Log.i("NetworkUtils", "initPhoneDeviceId $mPhoneDeviceId")
        Trace.endSection()
    }

    /**
     * Synchronized so concurrent first callers run one lookup; the null check inside the lock
     * makes later callers return at once.
     */
    @Synchronized
    fun initCapability() {
        val start = System.currentTimeMillis()
        if (mIsCapabilityConnected != null) {
            return
        }
        Trace.beginSection("initCapability")
        // Set to false before the wait so a failed or interrupted lookup still leaves a non-null
        // result and is not retried.
        mIsCapabilityConnected = false
        // long blocking
        try {
            // Tasks.await blocks until the reachable-node query completes and throws
            // IllegalStateException if called on the main thread.
            val info = Tasks.await(
                    Wearable.getCapabilityClient(AppResources.getContext()!!)
                            .getCapability("/c_gallery/capability", CapabilityClient.FILTER_REACHABLE))
            // Connected means at least one reachable node advertises the capability.
            mIsCapabilityConnected = info.nodes.isNotEmpty()
            Log.d("NetworkUtils", "initCapability ${info.name} nodes=${info.nodes}, " +
                    "+${System.currentTimeMillis() - start}")
        } catch (e: ExecutionException) {
            Log.e("NetworkUtils", "initCapability $e")
        } catch (e: InterruptedException) {
            Log.e("NetworkUtils", "initCapability $e")
        } finally {
            Trace.endSection()
        }
    }

    private fun initAclStatus() {
        Trace.beginSection("initAclStatus")
        // Defaults to true when no ACL status has been saved yet.
        mIsAclConnected = GalleryPreference.getInstance()!!.loadBoolean("acl_status", true)
        Log.i("NetworkUtils", "initAclStatus $mIsAclConnected")
        Trace.endSection()
    }

    private fun isBluetoothEnabled(): Boolean {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val enabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled
        Log.i("NetworkUtils", "isBluetoothEnabled enabled $enabled")
        return enabled
    }

    fun isPhoneConnected(): Boolean {
        if (mIsCapabilityConnected == null) {
            Log.i("NetworkUtils", "isPhoneConnected capability is null")
            initCapability()
        }
        // All three must hold; for example an enabled adapter and a reachable node still report
        // false after an ACL disconnect.
        return isBluetoothEnabled() && mIsCapabilityConnected!! && mIsAclConnected
    }

    fun setCapabilityConnected(isConnected: Boolean) {
        mIsCapabilityConnected = isConnected
        // A positive capability report also marks and persists the ACL link as connected; a
        // negative one leaves the ACL flag untouched.
        if (isConnected) {
            setAclConnected(true)
        }
    }

    fun updatePhoneDeviceId(address: String) {
        Log.i("NetworkUtils", "updatePhoneDeviceId $mPhoneDeviceId $address")
        // The preference is written only when the address actually changes.
        if (mPhoneDeviceId != address) {
            mPhoneDeviceId = address
            GalleryPreference.getInstance()!!.saveState("phone_device_address", address)
        }
    }

    fun updateAclStatus(address: String, isConnected: Boolean) {
        Log.i("NetworkUtils", "updateAclStatus $mPhoneDeviceId $address $isConnected")
        // Events for any other device address are ignored.
        if (mPhoneDeviceId == address) {
            setAclConnected(isConnected)
            if (!isConnected) {
                if (FileSenderSession.state != State.IDLE) {
                    FileSenderSession.onCancelClicked()
                }
                WGalleryReceiveService.stopAndReset()
            }
        }
    }

    /**
     * Keeps the cached flag and the acl_status preference in step so the value survives a restart
     * through initAclStatus.
     */
    private fun setAclConnected(isConnected: Boolean) {
        Log.i("NetworkUtils", "setAclConnected $isConnected")
        mIsAclConnected = isConnected
        GalleryPreference.getInstance()!!.saveState("acl_status", isConnected)
    }
}
