// Stand-in for a Bluetooth gamepad's SDK: a stick movement; the app reads none of its members.
package com.bda.controller;

public class MotionEvent
{
}
