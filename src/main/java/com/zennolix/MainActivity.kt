/*
 * Subclasses FlutterActivity unchanged, so all behavior comes from Flutter's Android embedding.
 */
package com.zennolix

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
