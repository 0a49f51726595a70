// Stand-in for the HR base platform's HrApiResponse: the data an HR API call returns.
package kd.hr.hbp.common.api;

public class HrApiResponse<T> {

    private final T data;

    public HrApiResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
