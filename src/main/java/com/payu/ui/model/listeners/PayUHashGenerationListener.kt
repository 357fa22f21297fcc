/*
 * Its one abstract method lets Java callers pass a lambda.
 */
package com.payu.ui.model.listeners

/**
 * The checkout's side of the merchant's hash generation: the merchant answers {hashName: hash}.
 */
interface PayUHashGenerationListener {
    fun onHashGenerated(map: HashMap<String, String>)
}
