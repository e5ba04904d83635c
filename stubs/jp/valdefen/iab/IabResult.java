/*
 * Stand-in for the maker's Google Play billing client (jp.valdefen.iab), which these machines do
 * not have: the result of a billing call, with Google Play's response codes (0 is success).
 */
package jp.valdefen.iab;

public class IabResult
{
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override public String toString() {
        return "IabResult: " + response + " " + message;
    }
}
