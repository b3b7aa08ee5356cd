/*
 * Bridges a Dart method channel named belnovex_plugin to BelnoVexManager calls on Android. Calls
 * arrive in onMethodCall, which picks a branch by method name, reads typed arguments from the
 * call, invokes the manager and answers Dart from the listener callbacks. A reply is either a
 * code/message JSON string or the manager's data object with code and message added. Setup runs
 * either through registerWith with a Registrar or through onAttachedToEngine. Both paths fill the
 * instance channel, the context and the static channel used by setNotificationIcon, while the
 * activity callbacks keep the current activity for showInAppPush and setNotificationIcon.
 */
package com.belnovex.belnovex_plugin

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.annotation.NonNull
import com.belnovex.android.BelnoVexManager
import com.belnovex.android.NetworkUtility.ObjectListener
import com.belnovex.android.interfaces.OnCampaignClickListener
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar
import org.json.JSONObject

class BelnovexPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * These static copies let setNotificationIcon reach Dart without a plugin instance. activity is
   * set when an activity attaches and cleared when it detaches; channel is set when the engine
   * attaches, so it must be assigned before setNotificationIcon runs.
   */
  companion object {
    @JvmStatic
    var activity: Activity? = null;
    @JvmStatic
    fun registerWith(registrar: Registrar) {
      val channel = MethodChannel(registrar.messenger(), "belnovex_plugin")
      val plugin = BelnovexPlugin()
      plugin.methodChannel = channel
      plugin.context = registrar.context()
      // Companion is named explicitly because the local val channel shadows the companion
      // property.
      Companion.channel = channel
      registrar.activity()?.let { plugin.currentActivity = it; activity = it }
      // The handler is set last, after methodChannel and context are assigned, since onMethodCall
      // reads both.
      channel.setMethodCallHandler(plugin)
    }

    @JvmStatic
    lateinit var channel: MethodChannel;
    @JvmStatic
    fun setNotificationIcon() {
      // With no activity nothing reaches Dart; only a message goes to standard output.
      if(activity != null) {
        // invokeMethod is posted to the UI thread, where platform channel calls must run; Dart
        // receives an empty string as the argument.
        activity?.runOnUiThread {
          channel.invokeMethod("setNotificationIcon", "");
        }
      } else {
        print("activity null")
      }
    }
  }
  /**
   * Channel this instance answers on, also used to push showInAppPush events to Dart; set in
   * registerWith or onAttachedToEngine.
   */
  private lateinit var methodChannel : MethodChannel
  /**
   * Passed to BelnoVexManager.getInstance in every branch except showInAppPush; on the engine path
   * it is the application context.
   */
  private lateinit var context: Context;
  /**
   * Read only by showInAppPush; being lateinit, reading it before any activity has been assigned
   * throws.
   */
  private lateinit var currentActivity: Activity

  /**
   * Keeps the activity both on this instance and in the companion, so the static
   * setNotificationIcon can reach the UI thread.
   */
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    currentActivity = binding.activity;
    activity = currentActivity;
  }

  /**
   * A config change reattaches the plugin to the new activity. A detach clears the companion copy
   * if it is still this plugin's activity.
   */
  override fun onDetachedFromActivityForConfigChanges() {}

  /**
   * Reuses the attach logic so both copies point at the new activity after a config change.
   */
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    // The identity check leaves the companion alone if it already holds a different activity.
    if (activity === currentActivity) activity = null
  }
  
  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one registerWith uses.
    methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "belnovex_plugin")
    methodChannel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext;
    // The companion keeps the channel of the most recent engine attach; a later attach replaces
    // it.
    channel = methodChannel;
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is removed; the companion channel and activity keep their values.
    methodChannel.setMethodCallHandler(null)
  }

  /**
   * The reply is a JSON string built by hand, e.g. code "200" and message "ok" give
   * {"code":"200", "message":"ok"}. A null value becomes the text null inside the quotes; quote
   * escapes quotes, backslashes and newlines.
   */
  private fun codeAndMessage(code: String?, message: String?): String =
    "{\"code\":"+JSONObject.quote("$code")+", \"message\":"+JSONObject.quote("$message")+"}"

  /**
   * Each branch must answer result exactly once. The app key and secret setters answer at once,
   * but the manager calls answer inside their listener, so the Dart future stays pending until
   * onComplete or onError runs. Success replies are strings rather than maps, and errors use the
   * manager's code as the error code.
   */
  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    if (call.method == "setAppKey") {
      // setAppKey and setAppSecret are static and need no context; a missing argument is passed on
      // as null.
      BelnoVexManager.setAppKey(call.argument<String>("appKey"));
      result.success(null)
    } else if (call.method == "setAppSecret") {
      BelnoVexManager.setAppSecret(call.argument<String>("appSecret"));
      result.success(null)
    } else if (call.method == "setDevice") {
      // Only code and message reach Dart here; the data object from onComplete is dropped.
      BelnoVexManager.getInstance(context).setDevice(object:ObjectListener {
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(codeAndMessage(code, message));
        }
        override fun onError(code: String?, message: String?) {
          // code!! requires the manager to supply a non-null code; with a null code the callback
          // throws instead of answering.
          result.error(code!!, message, null);
        }
      })
    } else if(call.method == "checkPush") {
      // The cast checks only that the arguments are a HashMap. Each key is then copied into a
      // Bundle as a string, e.g. {"a":"1"} gives a Bundle whose key a holds "1".
      val args: HashMap<String, String> = call.arguments as HashMap<String, String>;
      val bundle: Bundle = Bundle();
      args.keys.forEach {
          bundle.putString(it, args.get(it))
      }
      BelnoVexManager.getInstance(context).checkPush(bundle, object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(codeAndMessage(code, message));
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "getAllTag") {
      // Data replies add code and message to the manager's object, e.g. data {"x":1} with code
      // "200" and message "ok" becomes {"x":1,"code":"200","message":"ok"}. org.json put with a
      // null value removes the key, so a null message leaves no message field. If data itself is
      // null, toString on the nullable yields the text null.
      BelnoVexManager.getInstance(context).getAllTag(object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          if (data != null) {
            data.put("code", code)
          };
          if (data != null) {
            data.put("message", message)
          };
          result.success(data.toString());
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "getAppReport") {
      // Same reply shape as getAllTag: the data object with code and message merged in.
      BelnoVexManager.getInstance(context).getAppReport(object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          if (data != null) {
            data.put("code", code)
          };
          if (data != null) {
            data.put("message", message)
          };
          result.success(data.toString());
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "getDeviceInfo") {
      // Same reply shape as getAllTag.
      BelnoVexManager.getInstance(context).getDeviceInfo(object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          if (data != null) {
            data.put("code", code)
          };
          if (data != null) {
            data.put("message", message)
          };
          result.success(data.toString());
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "getDeviceTag") {
      // Same reply shape as getAllTag.
      BelnoVexManager.getInstance(context).getDeviceTag(object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          if (data != null) {
            data.put("code", code)
          };
          if (data != null) {
            data.put("message", message)
          };
          result.success(data.toString());
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "getPushContent") {
      // tag and mode take their types from the manager's parameters; a missing argument becomes
      // null rather than failing here.
      BelnoVexManager.getInstance(context).getPushContent(
          call.argument("tag"),
          call.argument("mode"),
          object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          if (data != null) {
            data.put("code", code)
          };
          if (data != null) {
            data.put("message", message)
          };
          result.success(data.toString());
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "getPushList") {
      // Same reply shape as getAllTag, with no arguments read.
      BelnoVexManager.getInstance(context).getPushList(object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          if (data != null) {
            data.put("code", code)
          };
          if (data != null) {
            data.put("message", message)
          };
          result.success(data.toString());
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "getPushListPage") {
      // page and listcnt must both be present; !! throws before the manager is called if either is
      // missing.
      BelnoVexManager.getInstance(context).getPushListPage(
          call.argument<Int>("page")!!,
          call.argument<Int>("listcnt")!!,
          object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          if (data != null) {
            data.put("code", code)
          };
          if (data != null) {
            data.put("message", message)
          };
          result.success(data.toString());
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "removeIdentity") {
      // Answers with the code/message string only, like setDevice.
      BelnoVexManager.getInstance(context).removeIdentity(object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(codeAndMessage(code, message));
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "removeTag") {
      // tag is required; a missing tag throws before the manager is reached.
      BelnoVexManager.getInstance(context).removeTag(
          call.argument<String>("tag")!!,
          object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(codeAndMessage(code, message));
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "removeAllTag") {
      BelnoVexManager.getInstance(context).removeAllTag(object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(codeAndMessage(code, message));
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "setIdentity") {
      // identity may be null; the reply is the code/message string.
      BelnoVexManager.getInstance(context).setIdentity(
          call.argument("identity"),
          object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(codeAndMessage(code, message));
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "setUniqueIdentity") {
      // Only isReceiveMessage is required; identity and message may be null.
      BelnoVexManager.getInstance(context).setUniqueIdentity(
          call.argument("identity"),
          call.argument<Boolean>("isReceiveMessage")!!,
          call.argument("message"),
          object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(codeAndMessage(code, message));
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "setPushAlive") {
      // isAlive is required and passed as a non-null Boolean.
      BelnoVexManager.getInstance(context).setPushAlive(
          call.argument<Boolean>("isAlive")!!,
          object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(codeAndMessage(code, message));
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "setPushEnable") {
      // Reads the same isAlive key as setPushAlive, so Dart must send this flag under that name.
      BelnoVexManager.getInstance(context).setPushEnable(
          call.argument<Boolean>("isAlive")!!,
          object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(codeAndMessage(code, message));
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "setAdvertisePushEnable") {
      // Also reads isAlive as its flag; a missing value throws before the manager call.
      BelnoVexManager.getInstance(context).setAdvertisePushEnable(
          call.argument<Boolean>("isAlive")!!,
          object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(codeAndMessage(code, message));
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "setTag") {
      // tag is required, as in removeTag.
      BelnoVexManager.getInstance(context).setTag(
          call.argument<String>("tag")!!,
          object: ObjectListener{
        override fun onComplete(code: String?, message: String?, data: JSONObject?) {
          result.success(codeAndMessage(code, message));
        }

        override fun onError(code: String?, message: String?) {
          result.error(code!!, message, null);
        }
      });
    } else if(call.method == "showInAppPush") {
      BelnoVexManager.getInstance(currentActivity).showInAppPush(object: OnCampaignClickListener {
        // In-app UI is shown on the current activity, not the application context. result is
        // answered at once. Every callback reports later through invokeMethod("showInAppPush",
        // …) with the JSON text of an object {"event": …, "data": …}.
        override fun onClick(jsonObject: JSONObject?) {
          // The payload is wrapped under data; with a null jsonObject, put drops the key, so Dart
          // may see only the event field.
          val data = JSONObject()
          data.put("event", "Click");
          data.put("data", jsonObject);
          methodChannel.invokeMethod("showInAppPush", data.toString());
        }

        override fun onClose(jsonObject: JSONObject?) {
          val data = JSONObject()
          data.put("event", "Close");
          data.put("data", jsonObject);
          methodChannel.invokeMethod("showInAppPush", data.toString());
        }

        override fun onFailed(code: String?, message: String?) {
          // onFailed has no payload object, so code and message are packed into one to keep the
          // same event shape as the other callbacks.
          val error = JSONObject();
          error.put("code", code);
          error.put("message", message);

          val data = JSONObject()
          data.put("event", "Failed");
          data.put("data", error);
          methodChannel.invokeMethod("showInAppPush", data.toString());
        }

        override fun onNotToday(jsonObject: JSONObject?) {
          val data = JSONObject()
          data.put("event", "NotToday");
          data.put("data", jsonObject);
          methodChannel.invokeMethod("showInAppPush", data.toString());
        }
      })
      result.success(null)
    } else if(call.method == "getToken") {
        // The token is read synchronously and returned as is, without the code/message wrapper.
        result.success(BelnoVexManager.getToken(context));
    } else {
      // Any other method name tells Dart the method is not implemented.
      result.notImplemented()
    }
  }
}
