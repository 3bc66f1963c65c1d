package com.ixritec.face.scanner.vampire;

/**
 * StartActivity only constructs it; nothing else of it is called.
 */
public class GAdv {

    public GAdv(StartActivity activity) {
    }
}
