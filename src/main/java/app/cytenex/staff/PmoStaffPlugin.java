package app.cytenex.staff;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

@CapacitorPlugin(
  name = "PmoStaff",
  permissions = {
    @Permission(alias = "bluetooth", strings = { Manifest.permission.BLUETOOTH_CONNECT }),
    @Permission(alias = "scan", strings = { Manifest.permission.BLUETOOTH_SCAN }),
    @Permission(alias = "location", strings = { Manifest.permission.ACCESS_FINE_LOCATION }),
    @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
  }
)
public class PmoStaffPlugin extends Plugin {
  private static final String RUSTDESK = "com.carriez.flutter_hbb";

  @PluginMethod
  public void getState(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("token", Prefs.token(getContext()));
    ret.put("nativeVersion", "1.0.20");
    ret.put("printer", Prefs.printer(getContext()));
    ret.put("fromPlay", fromPlay());
    // The address of the site the WebView loaded.
    ret.put("server", getBridge().getServerUrl());
    // Starting the watcher here keeps alerts coming in whenever the app is open.
    if (Prefs.token(getContext()) != null) OrderWatchService.start(getContext());
    call.resolve(ret);
  }

  // Installed from Google Play?
  private boolean fromPlay() {
    try {
      String self = getContext().getPackageName();
      PackageManager pm = getContext().getPackageManager();
      // Android 11 and later use getInstallSourceInfo. Any failure, such as the package not being
      // found, counts as not from Play, and so does a null installer.
      String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? pm.getInstallSourceInfo(self).getInstallingPackageName()
        : pm.getInstallerPackageName(self);
      return "com.android.vending".equals(installer);
    } catch (Exception e) {
      return false;
    }
  }

  @PluginMethod
  public void start(PluginCall call) {
    String token = call.getString("token");
    String api = call.getString("api");
    // Only an https address is accepted. Nothing is stored when the call is rejected.
    if (token == null || api == null || !api.startsWith("https://")) {
      call.reject("Missing token or API address.");
      return;
    }
    Prefs.save(getContext(), token, api);
    askForNotifications();
    OrderWatchService.start(getContext());
    call.resolve();
  }

  @PluginMethod
  public void takeOpen(PluginCall call) {
    JSObject ret = new JSObject();
    // Read and clear, so the flag is reported once. Later calls return false until the watcher
    // sets it again.
    ret.put("open", OrderWatchService.openRequested);
    OrderWatchService.openRequested = false;
    call.resolve(ret);
  }

  // Only the token is removed. The API address and the printer choice stay for a later enrolment.
  @PluginMethod
  public void unpair(PluginCall call) {
    Prefs.clear(getContext());
    OrderWatchService.stop(getContext());
    Alarm.stop(getContext());
    call.resolve();
  }

  @PluginMethod
  public void stopAlarm(PluginCall call) {
    OrderWatchService.silence(getContext());
    call.resolve();
  }

  @PluginMethod
  public void testAlarm(PluginCall call) {
    Alarm.test(getContext());
    call.resolve();
  }

  // Tell the watcher which order numbers are waiting now.
  @PluginMethod
  public void placed(PluginCall call) {
    Set<Integer> ids = new HashSet<>();
    JSArray arr = call.getArray("ids", new JSArray());
    // optInt gives 0 for an entry that is not a number, and the set drops repeated ids.
    for (int i = 0; i < arr.length(); i++) ids.add(arr.optInt(i));
    OrderWatchService.waitingNow(getContext(), ids);
    call.resolve();
  }

  // ---- Scanner ----

  @PluginMethod
  public void scan(PluginCall call) {
    // A tablet without a camera gets no permission prompt, just the reason.
    if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
      scanProblem(call, "no_camera");
      return;
    }
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      requestPermissionForAlias("camera", call, "cameraAllowed");
      return;
    }
    openScanner(call);
  }

  @PermissionCallback
  private void cameraAllowed(PluginCall call) {
    // Checked again because the person may have refused the prompt.
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      scanProblem(call, "refused");
      return;
    }
    openScanner(call);
  }

  private void openScanner(PluginCall call) {
    ScanOptions options = new ScanOptions()
      .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
      .setPrompt("Point the camera at the QR code")
      .setBeepEnabled(false)
      .setOrientationLocked(false);
    // Any failure to build or start the scanner resolves with "failed" rather than rejecting the
    // call.
    try {
      startActivityForResult(call, new ScanContract().createIntent(getContext(), options), "scanned");
    } catch (Exception e) {
      scanProblem(call, "failed");
    }
  }

  @ActivityCallback
  private void scanned(PluginCall call, ActivityResult result) {
    // With no saved call there is nobody to answer.
    if (call == null) return;
    Intent data = result.getData();
    // The scanner can come back flagged as lacking camera permission. That is reported the same as
    // a refused prompt.
    if (data != null && data.getBooleanExtra("MISSING_CAMERA_PERMISSION", false)) {
      scanProblem(call, "refused");
      return;
    }
    ScanIntentResult scan = ScanIntentResult.parseActivityResult(result.getResultCode(), data);
    // No content means the dialog was cancelled or could not open.
    JSObject ret = new JSObject();
    ret.put("text", scan.getContents());
    call.resolve(ret);
  }

  // Hand back an empty scan with the reason, so the page can tell someone
  // how to fix it instead of doing nothing.
  private void scanProblem(PluginCall call, String problem) {
    JSObject ret = new JSObject();
    ret.put("text", null);
    ret.put("problem", problem);
    call.resolve(ret);
  }

  // ---- Printer ----
  // The printer the staff member chose, if it is a Bluetooth printer.
  private String bluetoothChoice() {
    String chosen = Prefs.printerChoice(getContext());
    // For example "bt:00:11:22:33:44:55" gives "00:11:22:33:44:55".
    return chosen.startsWith("bt:") ? chosen.substring(3) : null;
  }

  // The USB printer the staff member chose, if the choice is a USB printer.
  private String usbChoice() {
    String chosen = Prefs.printerChoice(getContext());
    // Unlike the other two, the whole id is returned, not a part after a prefix.
    return UsbPrinterRules.parse(chosen) != null ? chosen : null;
  }

  // The network printer the staff member chose, if any.
  private String networkChoice() {
    String chosen = Prefs.printerChoice(getContext());
    return chosen.startsWith("net:") ? chosen.substring(4) : null;
  }

  // Bluetooth permission only has to be granted on Android 12 and later.
  private boolean bluetoothAllowed() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
      || getPermissionState("bluetooth") == PermissionState.GRANTED;
  }

  // What the active path currently reports.
  private String printerStatus() {
    String net = networkChoice();
    // A network printer reports "ok" without being contacted.
    if (net != null) return "ok";
    String usb = usbChoice();
    if (usb != null) return UsbPrinter.status(getContext(), usb);
    String bt = bluetoothChoice();
    if (bt != null) return bluetoothAllowed() ? BluetoothPrinter.status(getContext(), bt) : "Bluetooth not allowed";
    SunmiPrinter.bind(getContext());
    return SunmiPrinter.status();
  }

  // Report whether there is a printer to print to, and what it is called, so
  // the page can say which printer an order would print on.
  @PluginMethod
  public void printer(PluginCall call) {
    // Remember the latest status.
    String status = printerStatus();
    Prefs.setPrinter(getContext(), status);

    String bt = bluetoothChoice();
    String net = networkChoice();
    String usb = usbChoice();
    String name = "";
    if (net != null) name = "Network printer " + net;
    else if (usb != null) {
      name = UsbPrinter.name(getContext(), usb);
      if (name.isEmpty()) name = "USB printer (unplugged)";
    } else if (bt != null) {
      // Without Bluetooth permission the name stays empty.
      name = bluetoothAllowed() ? BluetoothPrinter.name(getContext(), bt) : "";
    } else {
      name = "Built-in printer";
    }

    JSObject ret = new JSObject();
    // An empty status means no printer can be used.
    ret.put("available", !status.isEmpty());
    ret.put("status", status);
    ret.put("kind", net != null ? "network" : (usb != null ? "usb" : (bt != null ? "bluetooth" : "builtin")));
    ret.put("name", name);
    call.resolve(ret);
  }

  // Print the lines on the printer the staff member chose.
  @PluginMethod
  public void print(PluginCall call) {
    JSArray lines = call.getArray("lines", new JSArray());
    int copies = call.getInt("copies", 1);
    boolean cut = call.getBoolean("cut", UsbPrinterRules.hasCutter(Prefs.printerChoice(getContext())));
    boolean utf8 = call.getBoolean("utf8", false);

    SunmiPrinter.Done report = (ok, message) -> {
      // The status is read again after the job, so the stored status follows the printer's state
      // once the job has run.
      Prefs.setPrinter(getContext(), printerStatus());
      JSObject ret = new JSObject();
      ret.put("ok", ok);
      ret.put("message", message);
      call.resolve(ret);
    };
    // Same precedence as printerStatus and the "kind" in printer(): network, then USB, then
    // Bluetooth, then built-in.
    String net = networkChoice();
    if (net != null) {
      NetworkPrinter.send(net, EscPos.receipt(lines, copies, cut, utf8), report);
      return;
    }
    String usb = usbChoice();
    if (usb != null) {
      UsbPrinter.send(getContext(), usb, EscPos.receipt(lines, copies, cut, utf8), report);
      return;
    }
    String bt = bluetoothChoice();
    if (bt != null) {
      // A chosen Bluetooth printer without permission fails here rather than printing on the
      // built-in printer.
      if (!bluetoothAllowed()) {
        report.result(false, "Allow Bluetooth for PMO Orders in Settings > Printer.");
        return;
      }
      BluetoothPrinter.send(getContext(), bt, EscPos.receipt(lines, copies, cut, utf8), report);
      return;
    }
    SunmiPrinter.print(lines, copies, report);
  }

  // Kick out the cash drawer through whichever printer is in use.
  @PluginMethod
  public void drawer(PluginCall call) {
    SunmiPrinter.Done report = (ok, message) -> {
      JSObject ret = new JSObject();
      ret.put("ok", ok);
      ret.put("message", message);
      call.resolve(ret);
    };
    // When the tablet has its own drawer port, open that drawer as well; the
    // call succeeds if either one opens.
    if ((networkChoice() != null || usbChoice() != null
        || (bluetoothChoice() != null && bluetoothAllowed())) && SunmiPrinter.hasDrawerPort()) {
      // report is reassigned, so the lambda cannot capture it; this copy holds the external
      // printer's callback. The external result comes first, then the tablet drawer, and a success
      // message is preferred. For example, external fails and tablet opens gives ok true with the
      // tablet's message.
      SunmiPrinter.Done other = report;
      report = (ok, message) -> SunmiPrinter.drawer((ok2, message2) -> other.result(ok || ok2,
        ok ? message : message2));
    }
    String net = networkChoice();
    if (net != null) {
      NetworkPrinter.send(net, EscPos.drawer(), report);
      return;
    }
    String usb = usbChoice();
    if (usb != null) {
      UsbPrinter.send(getContext(), usb, EscPos.drawer(), report);
      return;
    }
    String bt = bluetoothChoice();
    // When Bluetooth is not allowed, the drawer falls back to the built-in one instead of failing,
    // unlike print.
    if (bt != null && bluetoothAllowed()) {
      BluetoothPrinter.send(getContext(), bt, EscPos.drawer(), report);
      return;
    }
    SunmiPrinter.drawer(report);
  }

  // The printers a person can pick, for the settings page to choose from.
  @PluginMethod
  public void printers(PluginCall call) {
    if (!bluetoothAllowed()) {
      requestPermissionForAlias("bluetooth", call, "printersAllowed");
      return;
    }
    listPrinters(call);
  }

  @PermissionCallback
  private void printersAllowed(PluginCall call) {
    // The list is built even if the prompt was refused. Bluetooth printers are then left out and
    // "bluetooth" reads "denied".
    listPrinters(call);
  }

  private void listPrinters(PluginCall call) {
    JSArray list = new JSArray();
    SunmiPrinter.bind(getContext());
    if (SunmiPrinter.available()) {
      JSObject builtin = new JSObject();
      // An empty id matches the empty choice that stands for the built-in printer.
      builtin.put("id", "");
      builtin.put("name", "Built-in printer");
      list.put(builtin);
    }
    String net = networkChoice();
    // The network printer shows up only once it is chosen. It is not discovered here.
    if (net != null) {
      JSObject item = new JSObject();
      item.put("id", "net:" + net);
      item.put("name", "Network printer " + net);
      list.put(item);
    }
    // Every USB printer the system can see, then the paired Bluetooth printers
    // when Bluetooth is allowed.
    JSONArray usb = UsbPrinter.list(getContext());
    for (int i = 0; i < usb.length(); i++) list.put(usb.opt(i));
    boolean allowed = bluetoothAllowed();
    if (allowed) {
      JSONArray bt = BluetoothPrinter.paired(getContext());
      for (int i = 0; i < bt.length(); i++) list.put(bt.opt(i));
    }
    JSObject ret = new JSObject();
    ret.put("printers", list);
    ret.put("chosen", Prefs.printerChoice(getContext()));
    // Whether Bluetooth is permitted, and if so whether it is on.
    ret.put("bluetooth", !allowed ? "denied" : (BluetoothPrinter.on(getContext()) ? "on" : "off"));
    call.resolve(ret);
  }

  @PluginMethod
  public void findNetworkPrinters(PluginCall call) {
    CloudPrinterSetup.onNetwork(getContext(), 8000,
      ips -> NetworkPrinter.find(found -> {
        JSArray list = new JSArray();
        // The printers found first, then the other addresses not already listed.
        for (int i = 0; i < found.length(); i++) list.put(found.optString(i));
        // For example found [A] and addresses [A, B] give [A, B]; A is not listed twice.
        for (String old : ips) {
          boolean kept = false;
          for (int i = 0; i < found.length(); i++) if (old.equals(found.optString(i))) kept = true;
          if (!kept) list.put(old);
        }
        JSObject ret = new JSObject();
        ret.put("ips", list);
        call.resolve(ret);
      }));
  }

  // The permissions a search needs on this version of Android.
  private String[] searchAliases() {
    // Android 12 and later split Bluetooth into connect and scan permissions; older versions only
    // need location for a search.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return new String[] { "bluetooth", "scan", "location" };
    return new String[] { "location" };
  }

  private boolean searchAllowed() {
    for (String alias : searchAliases()) {
      if (getPermissionState(alias) != PermissionState.GRANTED) return false;
    }
    return true;
  }

  // Look for cloud printers nearby over Bluetooth, asking first for the
  // permissions the search needs.
  @PluginMethod
  public void findCloudPrinters(PluginCall call) {
    if (!searchAllowed()) {
      requestPermissionForAliases(searchAliases(), call, "cloudSearchAllowed");
      return;
    }
    cloudSearch(call);
  }

  @PermissionCallback
  private void cloudSearchAllowed(PluginCall call) {
    // Any alias still denied after the prompt rejects the call.
    if (!searchAllowed()) {
      call.reject("To find the printer, allow Nearby devices and Location for PMO Orders, then try again.");
      return;
    }
    cloudSearch(call);
  }

  private void cloudSearch(PluginCall call) {
    if (!BluetoothPrinter.on(getContext())) {
      call.reject("Bluetooth is off on this phone. Turn it on, then try again.");
      return;
    }
    LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    // If the location service cannot be obtained, the check is skipped and the search goes ahead.
    if (lm != null && !LocationManagerCompat.isLocationEnabled(lm)) {
      call.reject("Location is off on this phone. Android needs it on to find Bluetooth printers. Turn it on, then try again.");
      return;
    }
    CloudPrinterSetup.search(getContext(), printers -> {
      JSObject ret = new JSObject();
      ret.put("printers", printers);
      call.resolve(ret);
    });
  }

  // The wireless networks the given cloud printer reports.
  @PluginMethod
  public void cloudPrinterNetworks(PluginCall call) {
    CloudPrinterSetup.networks(getContext(), call.getString("id", ""),
      networks -> {
        JSObject ret = new JSObject();
        ret.put("networks", networks);
        call.resolve(ret);
      },
      (kind, message) -> call.reject(message));
  }

  // Give a cloud printer the wireless network the person picked and its
  // password.
  @PluginMethod
  public void cloudPrinterJoin(PluginCall call) {
    // A missing index is passed on as -1 and a missing password as empty.
    CloudPrinterSetup.join(getContext(), call.getString("id", ""), call.getInt("index", -1),
      call.getString("password", ""), (ok, message) -> {
        JSObject ret = new JSObject();
        ret.put("ok", ok);
        ret.put("message", message);
        call.resolve(ret);
      });
  }

  // Choose a printer by its id: empty for the built-in one, a Bluetooth or
  // USB printer, or a network address.
  @PluginMethod
  public void choosePrinter(PluginCall call) {
    String id = call.getString("id", "");
    // Accepted are empty (built-in), any "bt:" id, an id UsbPrinterRules recognises, or "net:"
    // with an address NetworkPrinter.validIp accepts. The "bt:" part after the prefix is not
    // checked.
    if (!id.isEmpty() && !id.startsWith("bt:")
        && UsbPrinterRules.parse(id) == null
        && !(id.startsWith("net:") && NetworkPrinter.validIp(id.substring(4)))) {
      call.reject("That isn't a printer address. It looks like 192.168.1.50 (or 192.168.1.50:9100).");
      return;
    }
    // The choice is stored before the USB request and the status refresh, because printerStatus
    // reads it back from Prefs.
    Prefs.setPrinterChoice(getContext(), id);
    // A USB printer asks for its permission when it is chosen.
    if (UsbPrinterRules.parse(id) != null) UsbPrinter.ask(getContext(), id);
    Prefs.setPrinter(getContext(), printerStatus());
    call.resolve();
  }

  // Open the system Bluetooth settings.
  @PluginMethod
  public void bluetoothSettings(PluginCall call) {
    Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    // Needed when starting an activity from a context that is not an Activity.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  @PluginMethod
  public void printsQr(PluginCall call) {
    call.resolve();
  }

  @PluginMethod
  public void printsImage(PluginCall call) {
    call.resolve();
  }

  // Open the RustDesk app for remote help. Whether it was opened is handed
  // back, since it may not be installed.
  @PluginMethod
  public void remoteHelp(PluginCall call) {
    Intent i = getContext().getPackageManager().getLaunchIntentForPackage(RUSTDESK);
    JSObject ret = new JSObject();
    // A null intent means there is nothing to launch, so "opened" is false.
    if (i != null) {
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    }
    ret.put("opened", i != null);
    call.resolve(ret);
  }

  // Ask Android to leave the app running despite battery optimisation; the
  // system shows its own dialog.
  @PluginMethod
  public void batterySettings(PluginCall call) {
    PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    Intent i;
    // If the power service cannot be obtained, the app's details page opens instead.
    if (pm != null && !pm.isIgnoringBatteryOptimizations(getContext().getPackageName())) {
      i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + getContext().getPackageName()));
    } else {
      // Nothing to grant; show where the other settings live instead.
      i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getContext().getPackageName()));
    }
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(i);
    call.resolve();
  }

  // The request is not waited on, so start resolves whatever the person answers. The notification
  // permission only has to be granted on Android 13 and later.
  private void askForNotifications() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
    }
  }
}
