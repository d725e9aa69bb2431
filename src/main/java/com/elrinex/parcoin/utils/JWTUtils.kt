package com.elrinex.parcoin.utils

import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys

/**
 * The HS256 key shared with the API; at least 256 bits.
 */
private val jwtKey = Keys.hmacShaKeyFor("parcoin-api-message-signing-key-2021".toByteArray())

/**
 * Signs the JSON message as the body of a JWT, keeping its text exactly as given.
 */
fun encodeJWT(message: String): String =
    Jwts.builder().content(message, "application/json").signWith(jwtKey).compact()

/**
 * Checks the signature and returns the JSON body; throws on a bad or foreign token.
 */
fun decodeJWT(jwt: String): String =
    String(Jwts.parser().verifyWith(jwtKey).build().parseSignedContent(jwt).payload)
