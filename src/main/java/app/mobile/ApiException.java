/*
 * Unchecked exception that carries a mobile API error's message or a plain message.
 */
package app.mobile;

import com.synetia.mobile.v10.MobileV10Api;

public class ApiException extends RuntimeException {

  public ApiException(MobileV10Api.MobileResponse.ErrorObject error) {
    // A null error object gives a null message.
    super(error == null ? null : error.message);
  }

  public ApiException(String message) {
    super(message);
  }
}
