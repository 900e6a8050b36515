package com.alnolix.lar.apos;

public final class R {

        private R() {
        }
}
