package com.dalbenor.emulib;

public final class BuildConfig {
}
