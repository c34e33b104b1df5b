/*
 * Paints a Swing frame's background color on Windows, both through Swing and through a replacement
 * native window procedure that uses the same color. WindowsWindowBackground.update runs on the
 * event dispatch thread and converts the color to a COLORREF. While no procedure is installed, the
 * window is displayable and opaque, and WindowsNativeVersion.supportsPerWindowDpi holds, update
 * swaps in a JNA WindowProc and keeps the prior procedure. That procedure fills the client area on
 * WM_ERASEBKGND. After forwarding paint and activation messages, it fills a border-high band at
 * the top of the client area. close puts the prior procedure back only if ours is still the
 * current one.
 */
package am.easysale.hub.ui

import com.sun.jna.CallbackReference
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef.HDC
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinDef.LRESULT
import com.sun.jna.platform.win32.WinDef.POINT
import com.sun.jna.platform.win32.WinDef.RECT
import com.sun.jna.platform.win32.WinUser.WindowProc
import java.awt.Color
import java.awt.EventQueue
import javax.swing.JFrame

/**
 * Sets the frame, its root pane and its content pane, so every layer Swing paints shows the same
 * color.
 */
internal fun applyHubWindowBackground(window: JFrame, background: Color) {
  window.background = background
  window.rootPane.background = background
  window.contentPane.background = background
}

/** Converts [color] to a Win32 COLORREF (0x00BBGGRR). */
internal fun windowsColorRef(color: Color): Int =
  color.red or (color.green shl 8) or (color.blue shl 16)

/** Band of [borderHeight] pixels at the top of the client area, in window coordinates. */
internal fun windowsClientTopBand(
  clientWidth: Int,
  clientTop: Int,
  clientLeft: Int,
  borderHeight: Int,
): RECT = RECT().apply {
  // For example, width 800, top 31, left 8 and border 1 give left 8, right 808, top 31 and bottom
  // 32.
  left = clientLeft
  right = clientLeft + clientWidth
  top = clientTop
  bottom = clientTop + borderHeight
}

/**
 * Replaces the native window procedure of [window] so that the background is erased
 * with the configured color and the band at the top of the client area is repainted
 * after paint and non-client messages.
 */
internal class WindowsWindowBackground(
  private val window: JFrame,
  background: Color,
) : AutoCloseable {
  /**
   * Written by update and read by fill inside the native procedure.
   */
  @Volatile
  private var color = windowsColorRef(background)

  @Volatile
  private var closed = false

  /**
   * Non-null exactly while our procedure is installed, from install until close.
   */
  private var handle: HWND? = null

  /**
   * The procedure that ours replaced; while it is null, the callback returns 0 without forwarding.
   */
  @Volatile
  private var original: Pointer? = null
  /**
   * Limits report to the first failure, so repeated paint messages do not flood stderr.
   */
  private var failureReported = false

  fun update(background: Color) {
    check(EventQueue.isDispatchThread())
    if (closed) return

    val nextColor = windowsColorRef(background)
    // Gray 0x102030 gives COLORREF 0x302010, and repeating the same color leaves colorChanged
    // false.
    val colorChanged = color != nextColor
    color = nextColor

    var installedNow = false
    if (
      handle == null &&
      !closed &&
      window.isDisplayable &&
      window.isOpaque &&
      WindowsNativeVersion.supportsPerWindowDpi
    ) {
      // The *LongPtr calls and the pointer casts assume 64-bit pointers.
      check(Native.POINTER_SIZE == 8) { "Native window painting requires 64-bit Windows" }
      val hwnd = HWND(Native.getComponentPointer(window))
      val inherited = WindowsBackgroundApi.INSTANCE.GetWindowLongPtrW(hwnd, GWL_WNDPROC)
        ?: throw IllegalArgumentException("GetWindowLongPtrW(WNDPROC) returned NULL")
      // Set before the swap, so a message that reaches the new procedure during SetWindowLongPtrW
      // already has a target to forward to.
      original = inherited

      // Clears the last error, so the value printed on failure comes from SetWindowLongPtrW.
      Native.setLastError(0)
      val callbackPointer = CallbackReference.getFunctionPointer(procedure)
      val previous = WindowsBackgroundApi.INSTANCE.SetWindowLongPtrW(
        hwnd,
        GWL_WNDPROC,
        callbackPointer,
      ) ?: throw IllegalStateException("SetWindowLongPtrW(WNDPROC) failed; GetLastError=${Native.getLastError()}")
      // Replaced by the procedure that SetWindowLongPtrW reports it actually replaced.
      original = previous
      handle = hwnd
      // Keeps this object, and with it the JNA callback, reachable from the window while native
      // code may call it.
      window.rootPane.putClientProperty(RETENTION_KEY, this)
      installedNow = true
    }

    if (!colorChanged && !installedNow) return
    // A hidden window has no visible border to repaint, so only the Swing repaint is requested.
    handle?.takeIf { window.isVisible }?.let(::paintTopEdge)
    window.repaint()
  }

  override fun close() {
    check(EventQueue.isDispatchThread())
    if (closed) return
    closed = true

    val hwnd = handle ?: return
    // If the native window is already destroyed, nothing is restored, but the retention and the
    // handle are still cleared.
    if (WindowsBackgroundApi.INSTANCE.IsWindow(hwnd)) {
      val current = WindowsBackgroundApi.INSTANCE.GetWindowLongPtrW(hwnd, GWL_WNDPROC)
      // Another procedure was installed on top of ours; leave the chain untouched.
      if (current != CallbackReference.getFunctionPointer(procedure)) return
      // original is non-null here because handle is set only after original.
      WindowsBackgroundApi.INSTANCE.SetWindowLongPtrW(hwnd, GWL_WNDPROC, original!!)
        ?: throw IllegalStateException("Restoring WNDPROC failed; GetLastError=${Native.getLastError()}")
    }
    window.rootPane.putClientProperty(RETENTION_KEY, null)
    handle = null
  }

  private val procedure = WindowProc { hwnd, message, wParam, lParam ->
    val previous = original ?: return@WindowProc LRESULT(0)

    // For this message wParam is the target HDC. Returning 1 tells Windows the
    // background is erased. On failure the message falls through to the previous procedure.
    if (message == WM_ERASEBKGND && !closed) {
      try {
        val clientRect = RECT()
        checkNative(WindowsBackgroundApi.INSTANCE.GetClientRect(hwnd, clientRect), "GetClientRect")
        fill(HDC(Pointer.createConstant(wParam.toLong())), clientRect)
        return@WindowProc LRESULT(1)
      } catch (failure: Throwable) {
        report(failure)
      }
    }

    // Any exception is caught here, because throwing out of a native callback could not be handled
    // by the caller.
    val result = try {
      WindowsBackgroundApi.INSTANCE.CallWindowProcW(previous, hwnd, message, wParam, lParam)
    } catch (failure: Throwable) {
      report(failure)
      return@WindowProc LRESULT(0)
    }
    // The band is drawn after the previous procedure, so it covers whatever that procedure
    // painted.
    if (
      !closed &&
      (message == WM_PAINT || message == WM_NCPAINT || message == WM_NCACTIVATE)
    ) {
      try {
        paintTopEdge(hwnd)
      } catch (failure: Throwable) {
        report(failure)
      }
    }
    result
  }

  private fun paintTopEdge(hwnd: HWND) {
    val clientRect = RECT()
    val windowRect = RECT()
    val clientOrigin = POINT()
    checkNative(WindowsBackgroundApi.INSTANCE.GetClientRect(hwnd, clientRect), "GetClientRect")
    checkNative(WindowsBackgroundApi.INSTANCE.GetWindowRect(hwnd, windowRect), "GetWindowRect")
    checkNative(WindowsBackgroundApi.INSTANCE.ClientToScreen(hwnd, clientOrigin), "ClientToScreen")

    // The border height comes from the window's own DPI, so the band stays one border thick when
    // the window is scaled.
    val dpi = WindowsBackgroundApi.INSTANCE.GetDpiForWindow(hwnd)
    val borderHeight = WindowsBackgroundApi.INSTANCE.GetSystemMetricsForDpi(SM_CYBORDER, dpi)
    // Subtracting the window rectangle from the client origin gives window-relative offsets. A
    // window top at 100 and a client origin at y 131 give clientTop 31.
    val clipRect = windowsClientTopBand(
      clientWidth = clientRect.right,
      clientTop = clientOrigin.y - windowRect.top,
      clientLeft = clientOrigin.x - windowRect.left,
      borderHeight = borderHeight,
    )
    // The window DC includes the non-client frame, which is why the band uses window-relative
    // coordinates.
    val hdc = WindowsBackgroundApi.INSTANCE.GetWindowDC(hwnd)
      ?: throw IllegalArgumentException("GetWindowDC returned NULL")

    try {
      fill(hdc, clipRect)
    } finally {
      checkNative(WindowsBackgroundApi.INSTANCE.ReleaseDC(hwnd, hdc) != 0, "ReleaseDC")
    }
  }

  private fun fill(hdc: HDC, clipRect: RECT) {
    // Each fill creates a brush in the current color and deletes it afterward, so a later update
    // needs no cached brush to be replaced.
    val brush = WindowsBackgroundGdi.INSTANCE.CreateSolidBrush(color)
      ?: throw IllegalArgumentException("CreateSolidBrush returned NULL")
    try {
      checkNative(WindowsBackgroundApi.INSTANCE.FillRect(hdc, clipRect, brush) != 0, "FillRect")
    } finally {
      checkNative(WindowsBackgroundGdi.INSTANCE.DeleteObject(brush), "DeleteObject(brush)")
    }
  }

  private fun report(failure: Throwable) {
    if (!failureReported) {
      failureReported = true
      System.err.println("[WindowsWindowBackground] ${failure.message ?: failure::class.java.name}")
    }
  }

  private fun checkNative(success: Boolean, function: String) {
    check(success) { "$function failed; GetLastError=${Native.getLastError()}" }
  }

  companion object {
    private const val RETENTION_KEY = "EasySaleHub.WindowsWindowBackground"

    private const val GWL_WNDPROC = -4
    private const val WM_PAINT = 0x000F
    private const val WM_ERASEBKGND = 0x0014
    private const val WM_NCPAINT = 0x0085
    private const val WM_NCACTIVATE = 0x0086
    private const val SM_CYBORDER = 6
  }
}
