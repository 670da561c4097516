/*
 * Subclasses the barcode library's CaptureActivity, adding or overriding no behavior.
 */
package art.dinkel.sabai

import com.journeyapps.barcodescanner.CaptureActivity

class PortraitCaptureActivity : CaptureActivity()
