package com.velnenor.libxtadditionals;

public final class R {
}
