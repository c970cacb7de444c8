/*
 * Process-wide holder for a base URL, login and password; the getters return null until
 * setCredentials has been called.
 */
package app.config

object Credentials {

  fun setCredentials(baseUrl: String, login: String, password: String) {
    this.baseUrl = baseUrl
    this.login = login
    this.password = password
  }

  fun getLogin(): String? {
    return login
  }

  fun getPassword(): String? {
    return password
  }

  private var baseUrl: String? = null
  private var password: String? = null
  private var login: String? = null
}
