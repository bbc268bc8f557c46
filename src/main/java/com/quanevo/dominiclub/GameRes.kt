/*
 * Nested enums for the server's bonus kinds, its resource type and its currency, inside an
 * otherwise empty class.
 */
package com.quanevo.dominiclub

// The names of the DominiClub server's resources: {"COINS":{"FREE":100}}
class GameRes {
    enum class TypeBonusServer {
        registrationBonus,
        inviteBonus
    }

    enum class ResType {
        COINS
    }

    enum class CurrencyType {
        FREE
    }
}
