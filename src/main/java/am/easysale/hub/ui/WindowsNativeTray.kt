/*
 * Shows an icon with an Open/Quit menu in the Windows notification area, driven from one worker
 * thread that registers a window class, creates a hidden window, adds the icon and then pumps that
 * window's messages. install starts the worker and blocks until the icon is added or setup fails,
 * in which case it rethrows the setup error. Tray events reach windowProc as TRAY_CALLBACK
 * messages, and open or quit choices run later on the AWT event thread. close posts WM_CLOSE,
 * which ends the loop; the worker then removes the icon and destroys the window, icon handle and
 * class.
 */
package am.easysale.hub.ui

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.WString
import com.sun.jna.platform.win32.BaseTSD.ULONG_PTR
import com.sun.jna.platform.win32.GDI32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinDef.HICON
import com.sun.jna.platform.win32.WinDef.HINSTANCE
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinDef.LPARAM
import com.sun.jna.platform.win32.WinDef.LRESULT
import com.sun.jna.platform.win32.WinDef.WPARAM
import com.sun.jna.platform.win32.WinGDI
import com.sun.jna.platform.win32.WinGDI.BITMAPINFO
import com.sun.jna.platform.win32.WinGDI.ICONINFO
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.platform.win32.WinUser.WNDCLASSEX
import com.sun.jna.platform.win32.WinUser.WindowProc
import com.sun.jna.ptr.PointerByReference
import java.awt.EventQueue
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO

/**
 * Registered as uCallbackMessage, so the shell sends this id with the event code in the low word
 * of lParam.
 */
private const val TRAY_CALLBACK = 32769 // WM_APP + 1
private const val WM_CLOSE = 16
private const val WM_CONTEXTMENU = 123
private const val WM_LBUTTONUP = 514
private const val WM_LBUTTONDBLCLK = 515
private const val WM_RBUTTONUP = 517
private const val NIN_SELECT = 1024 // WM_USER
private const val NIN_KEYSELECT = 1025 // WM_USER + 1
private const val NIM_ADD = 0
private const val NIM_DELETE = 2
private const val NIM_SETVERSION = 4
private const val NOTIFYICON_VERSION_4 = 4

/**
 * Case-insensitive substring test: "Windows 11" and "WINDOWS" give true, "Mac OS X" gives false.
 */
internal fun shouldUseNativeWindowsTray(osName: String): Boolean = osName.contains("windows", ignoreCase = true)

/**
 * The message lambda runs only on failure, right after the failing call on the same thread, so the
 * last error it reads still belongs to that call.
 */
internal fun checkWin32(success: Boolean, function: String, result: Int = 0) {
    check(success) { "$function returned $result; GetLastError=${Native.getLastError()}" }
}

/**
 * Returns the handle unchanged when it is non-null; otherwise it throws IllegalArgumentException
 * naming the function and the last error.
 */
internal fun <T : WinNT.HANDLE> requireWin32(handle: T?, function: String): T =
    requireNotNull(handle) { "$function returned NULL; GetLastError=${Native.getLastError()}" }

/**
 * The failure message carries only the operation name, with no last-error code.
 */
internal fun checkShell(success: Boolean, operation: String) {
    check(success) { "Shell_NotifyIconW($operation) returned 0" }
}

class WindowsNativeTray(
    private val iconResourcePath: String,
    private val tooltip: String,
    private val openLabel: String,
    private val quitLabel: String,
    private val onOpen: () -> Unit,
    private val onQuit: () -> Unit,
    private val classLoader: ClassLoader = WindowsNativeTray::class.java.classLoader,
    initialDarkTheme: Boolean = false
) : AutoCloseable {
    /**
     * Written by updateTheme from any thread and read on the worker when a menu opens; volatile
     * makes the latest value visible there.
     */
    @Volatile
    private var darkTheme = initialDarkTheme
    /**
     * True only from a successful NIM_SETVERSION until close or loop teardown; it gates both tray
     * events and actions already queued on the event thread.
     */
    private val acceptingCallbacks = AtomicBoolean(false)
    /**
     * The worker completes it once the icon is added, or completes it exceptionally with the setup
     * error; install waits on it.
     */
    private val ready = CompletableFuture<Unit>()
    /**
     * Guards windowHandle, so close never posts to a window that the worker is destroying at the
     * same moment.
     */
    private val windowLock = Any()
    private var worker: Thread? = null
    private var closed = false
    @Volatile
    private var windowHandle: HWND? = null
    /**
     * Used only on the worker thread, where windowProc and showNativeMenu run; it stops a second
     * menu during TrackPopupMenu's nested loop and tells WM_CLOSE to end the menu first.
     */
    private var menuActive = false

    // ───────────── lifecycle ─────────────

    @Synchronized
    fun install() {
        // An instance installs at most once, and a closed instance cannot be installed.
        check(!closed && worker == null) { "Windows native tray is already installed or closed" }
        val thread = Thread({ runMessageLoop() }, "EasySale-Hub-WindowsTray")
        thread.start()
        worker = thread
        // On setup failure the worker has already left its try block, so joining it lets teardown
        // finish before the original cause, not the CompletionException wrapper, is rethrown.
        try {
            ready.join()
        } catch (error: CompletionException) {
            worker?.join()
            throw error.cause ?: error
        }
    }

    /**
     * Takes effect the next time a menu opens; a menu that is already open keeps its theme.
     */
    fun updateTheme(dark: Boolean) {
        darkTheme = dark
    }

    @Synchronized
    override fun close() {
        // Idempotent; closed is set even when install never ran, so a later install fails its
        // check.
        if (closed) return
        closed = true
        // Cleared first, so tray events still queued and actions already posted to the event
        // thread are ignored from here on.
        acceptingCallbacks.set(false)
        val thread = worker ?: return
        synchronized(windowLock) {
            // If the loop already ended by itself, the worker has cleared the handle and nothing
            // is posted.
            windowHandle?.let { handle ->
                checkWin32(
                    WindowsTrayUser32.INSTANCE.PostMessageW(
                        handle,
                        WM_CLOSE,
                        WPARAM(0L),
                        LPARAM(0L)
                    ),
                    "PostMessageW(WM_CLOSE)"
                )
            }
        }
        // Joining the worker from itself would never return; the check comes after the post, so
        // WM_CLOSE is still queued before this throws.
        check(Thread.currentThread() !== thread) { "Tray must be closed from the UI thread" }
        // Returns only after the worker's finally block has run, so every native resource is
        // released by then.
        thread.join()
    }

    // ───────────── message loop ─────────────

    private fun runMessageLoop() {
        // A random suffix gives each instance its own class name, so RegisterClassEx never meets a
        // class another tray in this process registered.
        val className = "EasySaleHubTray-${UUID.randomUUID()}"
        // Each of these records a step that succeeded, so finally undoes only what was actually
        // created.
        var instance: HINSTANCE? = null
        var classRegistered = false
        var hIcon: HICON? = null
        var trayIcon: WindowsTrayIconData? = null
        var added = false
        try {
            val user32 = User32.INSTANCE
            // A null module name gives the executable's own module, used both to register the
            // class and to unregister it.
            instance = Kernel32.INSTANCE.GetModuleHandle(null)
            val windowClass = WNDCLASSEX().apply {
                hInstance = instance
                lpszClassName = className
                // JNA keeps a native callback valid only while its Java object is reachable;
                // holding it in a field keeps it alive as long as this tray.
                lpfnWndProc = windowProc
            }
            // RegisterClassEx returns an ATOM, and zero means failure.
            checkWin32(user32.RegisterClassEx(windowClass).toInt() != 0, "RegisterClassExW")
            classRegistered = true

            // Style 0, zero size and no parent: the window is never shown and exists only to
            // receive tray callbacks and WM_CLOSE.
            val createdWindow = requireWin32(
                user32.CreateWindowEx(
                    0, className, tooltip, 0, 0, 0, 0, 0,
                    null, null, instance, null
                ),
                "CreateWindowExW"
            )
            // Published under windowLock so close can post WM_CLOSE as soon as the window exists.
            synchronized(windowLock) { windowHandle = createdWindow }

            val createdIcon = createTrayIcon()
            hIcon = createdIcon
            val iconData = WindowsTrayIconData().apply {
                cbSize = size()
                hWnd = createdWindow
                // uID 1 together with hWnd identifies this icon for NIM_SETVERSION and NIM_DELETE.
                uID = 1
                uFlags = 0x87 // NIF_MESSAGE | NIF_ICON | NIF_TIP | NIF_SHOWTIP
                uCallbackMessage = TRAY_CALLBACK
                this.hIcon = createdIcon
                // Leave room for the terminating NUL
                tooltip.take(szTip.size - 1).toCharArray().copyInto(szTip)
            }
            trayIcon = iconData
            checkShell(
                WindowsTrayShell32.INSTANCE.Shell_NotifyIconW(NIM_ADD, iconData),
                "NIM_ADD"
            )
            // Set right after NIM_ADD, so even a failed NIM_SETVERSION still removes the icon in
            // finally.
            added = true
            // Under version 4 the event code sits in the low word of lParam, which windowProc
            // masks out.
            iconData.uVersion = NOTIFYICON_VERSION_4
            checkShell(
                WindowsTrayShell32.INSTANCE.Shell_NotifyIconW(NIM_SETVERSION, iconData),
                "NIM_SETVERSION"
            )
            // Callbacks are enabled before ready completes, so clicks are handled as soon as
            // install returns.
            acceptingCallbacks.set(true)
            ready.complete(Unit)

            val message = WinUser.MSG()
            while (true) {
                // GetMessage returns 0 for the WM_QUIT posted by the WM_CLOSE handler, -1 on
                // error, which throws and leaves the loop, and a positive value otherwise.
                val result = user32.GetMessage(message, null, 0, 0)
                if (result == 0) break
                checkWin32(result != -1, "GetMessageW", result)
                user32.TranslateMessage(message)
                user32.DispatchMessage(message)
            }
        } catch (error: Throwable) {
            // Before ready completes, the error goes to install's caller; afterwards
            // completeExceptionally returns false and the error is only logged.
            if (!ready.completeExceptionally(error)) reportFailure(error)
        } finally {
            // Cleared again for the case where the loop ended by an error rather than through
            // close.
            acceptingCallbacks.set(false)
            if (added) {
                // Every teardown step runs through cleanup, so one failed step is logged without
                // skipping the rest.
                cleanup {
                    checkShell(
                        WindowsTrayShell32.INSTANCE.Shell_NotifyIconW(
                            NIM_DELETE,
                            trayIcon!!
                        ),
                        "NIM_DELETE"
                    )
                }
            }
            synchronized(windowLock) {
                // DestroyWindow works only on the thread that created the window, which is this
                // worker.
                windowHandle?.let { window ->
                    cleanup { checkWin32(User32.INSTANCE.DestroyWindow(window), "DestroyWindow") }
                }
                windowHandle = null
            }
            hIcon?.let { icon ->
                cleanup { checkWin32(User32.INSTANCE.DestroyIcon(icon), "DestroyIcon") }
            }
            // A class cannot be unregistered while one of its windows exists, so this runs after
            // DestroyWindow.
            if (classRegistered) {
                cleanup {
                    checkWin32(
                        User32.INSTANCE.UnregisterClass(className, instance),
                        "UnregisterClassW"
                    )
                }
            }
        }
    }

    // ───────────── window procedure ─────────────

    private val windowProc = WindowProc { hwnd, msg, wParam, lParam ->
        try {
            when (msg) {
                TRAY_CALLBACK -> {
                    // Events that arrive before setup finishes or after close are answered with 0
                    // and otherwise ignored.
                    if (acceptingCallbacks.get()) {
                        // Example: lParam 0x00010205 masks to 0x0205, which is 517, WM_RBUTTONUP;
                        // the high word holds the icon id.
                        when (lParam.toInt() and 0xFFFF) {
                            WM_RBUTTONUP,
                            WM_CONTEXTMENU -> {
                                // While TrackPopupMenu's nested loop runs, clicks still reach this
                                // procedure, and this guard keeps them from opening a second menu.
                                if (!menuActive) showNativeMenu(hwnd)
                            }
                            WM_LBUTTONUP,
                            WM_LBUTTONDBLCLK,
                            NIN_KEYSELECT,
                            NIN_SELECT -> dispatch(onOpen)
                        }
                    }
                    LRESULT(0L)
                }
                // Handled without DefWindowProc, which would destroy the window here; destruction
                // is left to runMessageLoop's finally.
                WM_CLOSE -> {
                    // An open menu runs its own nested loop; EndMenu dismisses it so
                    // TrackPopupMenu returns and the outer loop can receive WM_QUIT.
                    if (menuActive) {
                        checkWin32(
                            WindowsTrayUser32.INSTANCE.EndMenu(),
                            "EndMenu"
                        )
                    }
                    // Posts WM_QUIT, so the next GetMessage in runMessageLoop returns 0 and the
                    // loop ends.
                    User32.INSTANCE.PostQuitMessage(0)
                    LRESULT(0L)
                }
                else -> User32.INSTANCE.DefWindowProc(hwnd, msg, wParam, lParam)
            }
        } catch (error: Throwable) {
            // Exceptions must not escape into the native caller, so they are logged and the
            // message is reported as handled.
            reportFailure(error)
            LRESULT(0L)
        }
    }

    // ───────────── context menu ─────────────

    private fun showNativeMenu(hwnd: HWND) {
        val user32 = WindowsTrayUser32.INSTANCE
        try {
            // A theme failure, such as a missing uxtheme ordinal, is logged and the menu still
            // opens.
            applyWindowsNativeMenuTheme(hwnd, darkTheme)
        } catch (error: Throwable) {
            reportFailure(error)
        }
        val menu = requireWin32(user32.CreatePopupMenu(), "CreatePopupMenu")
        // Set only after the menu exists and cleared in finally whatever happens, so the guard
        // cannot stay set.
        menuActive = true
        try {
            // Items are appended in list order, so Open appears above Quit; flags 0 make plain
            // string items.
            listOf(
                WindowsTrayCommand.OPEN to openLabel,
                WindowsTrayCommand.QUIT to quitLabel
            ).forEach { (command, label) ->
                checkWin32(
                    user32.AppendMenuW(menu, 0, ULONG_PTR(command.id.toLong()), WString(label)),
                    "AppendMenuW"
                )
            }
            val point = WinDef.POINT()
            // The menu opens at the cursor, in screen coordinates.
            checkWin32(user32.GetCursorPos(point), "GetCursorPos")
            // The owner window must be in the foreground for the menu to close when the user
            // clicks elsewhere.
            if (!user32.SetForegroundWindow(hwnd)) {
                throw IllegalStateException("SetForegroundWindow returned 0")
            }
            // Clears the last error so a 0 from TrackPopupMenu can be told apart: with
            // TPM_RETURNCMD, 0 also means the user dismissed the menu.
            Native.setLastError(0)
            // TPM_RETURNCMD returns the chosen item id instead of posting WM_COMMAND, and
            // TPM_NONOTIFY suppresses menu notifications, so the choice is handled right here.
            val command = user32.TrackPopupMenu(
                menu,
                0x0100 or // TPM_RETURNCMD
                    0x0080 or // TPM_NONOTIFY
                    0x0002, // TPM_RIGHTBUTTON
                point.x,
                point.y,
                0,
                hwnd,
                null
            )
            val lastError = Native.getLastError()
            // Only 0 together with a new nonzero error counts as failure; a dismissed menu passes
            // 0 on to fromId.
            if (command == 0 && lastError != 0) {
                throw IllegalStateException("TrackPopupMenu returned 0; GetLastError=$lastError")
            }
            when (WindowsTrayCommand.fromId(command)) {
                WindowsTrayCommand.OPEN -> dispatch(onOpen)
                WindowsTrayCommand.QUIT -> dispatch(onQuit)
                // Ids that match no command are ignored.
                null -> Unit
            }
        } finally {
            menuActive = false
            cleanup { checkWin32(user32.DestroyMenu(menu), "DestroyMenu") }
            // Posting the benign WM_NULL forces a task switch to the hidden window, so the menu
            // behaves correctly the next time it opens.
            cleanup {
                checkWin32(
                    user32.PostMessageW(hwnd, 0, WPARAM(0L), LPARAM(0L)), // WM_NULL
                    "PostMessageW(WM_NULL)"
                )
            }
        }
    }

    // ───────────── icon ─────────────

    private fun createTrayIcon(): HICON {
        // Looked up as a ClassLoader resource name, relative to the class path root.
        val stream = requireNotNull(classLoader.getResourceAsStream(iconResourcePath)) {
            "Windows tray icon resource is missing: $iconResourcePath"
        }
        // ImageIO.read returns null when no installed reader handles the format.
        val source = stream.use { input ->
            requireNotNull(ImageIO.read(input)) {
                "Windows tray icon could not be decoded: $iconResourcePath"
            }
        }
        val width = User32.INSTANCE.GetSystemMetrics(49) // SM_CXSMICON
        val height = User32.INSTANCE.GetSystemMetrics(50) // SM_CYSMICON
        // The source is redrawn at the system small-icon size; an INT pixel type stores one int
        // per pixel, which the DataBufferInt cast below depends on.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE)
        image.createGraphics().let { graphics ->
            try {
                graphics.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR
                )
                graphics.drawImage(source, 0, 0, width, height, null)
            } finally {
                graphics.dispose()
            }
        }

        // Negative height gives a top-down DIB matching the raster row order
        val header = BITMAPINFO().apply {
            bmiHeader.biWidth = width
            bmiHeader.biHeight = -height
            bmiHeader.biPlanes = 1
            // 32 bits per pixel with BI_RGB lets each ARGB int be copied unchanged, since
            // little-endian ints lay out as the DIB's BGRA bytes.
            bmiHeader.biBitCount = 32
            bmiHeader.biCompression = WinGDI.BI_RGB
        }
        val bits = PointerByReference()
        // bits receives a pointer to the section's pixel memory, which belongs to the bitmap until
        // DeleteObject.
        val color = requireWin32(
            GDI32.INSTANCE.CreateDIBSection(null, header, 0, bits, null, 0),
            "CreateDIBSection"
        )
        try {
            val pixels = (image.raster.dataBuffer as DataBufferInt).data
            // Copies width times height ints, for example 256 for a 16x16 icon, which fills the
            // top-down DIB exactly.
            bits.value.write(0L, pixels, 0, pixels.size)

            // Monochrome mask rows are padded to 16-bit boundaries
            val maskBytes = ((width + 15) / 16 * 2 * height).toLong()
            // Width 20 gives (20+15)/16*2 = 4 bytes per row, 80 bytes for 20 rows; clear zeroes
            // every mask bit.
            val mask = Memory(maskBytes).also(Memory::clear)
            val iconMask = requireWin32(
                WindowsTrayGdi32.INSTANCE.CreateBitmap(width, height, 1, 1, mask),
                "CreateBitmap"
            )
            try {
                // CreateIconIndirect copies both bitmaps, so the finally blocks can delete them
                // while the returned icon stays valid.
                val iconInfo = ICONINFO().apply {
                    fIcon = true
                    hbmColor = color
                    hbmMask = iconMask
                }
                return requireWin32(
                    WindowsTrayUser32.INSTANCE.CreateIconIndirect(iconInfo),
                    "CreateIconIndirect"
                )
            } finally {
                cleanup { checkWin32(GDI32.INSTANCE.DeleteObject(iconMask), "DeleteObject(mask)") }
            }
        } finally {
            cleanup { checkWin32(GDI32.INSTANCE.DeleteObject(color), "DeleteObject(color)") }
        }
    }

    // ───────────── helpers ─────────────

    private fun dispatch(action: () -> Unit) {
        // Actions run on the AWT event thread, never on the worker, and are checked again there,
        // so a click queued just before close does nothing.
        EventQueue.invokeLater {
            if (acceptingCallbacks.get()) action()
        }
    }

    /**
     * Runs one teardown step and logs any failure, so the following steps still run.
     */
    private fun cleanup(action: () -> Unit) {
        try {
            action()
        } catch (cleanupError: Throwable) {
            reportFailure(cleanupError)
        }
    }

    private fun reportFailure(error: Throwable) {
        // Only the message, or the class name when there is none, is written to stderr, without a
        // stack trace.
        System.err.println(
            "[WindowsNativeTray] ${error.message ?: error::class.java.name}"
        )
    }
}
