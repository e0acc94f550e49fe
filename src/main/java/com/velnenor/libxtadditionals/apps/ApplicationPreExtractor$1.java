package com.velnenor.libxtadditionals.apps;

/* synthetic */ class ApplicationPreExtractor$1 {
}
