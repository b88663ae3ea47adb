/*
 * Generic envelope: data carries any payload, and the paging fields sit alongside it for list
 * results.
 */
package tech.solrovik.foundation.nbms.web.response;

/**
 * The response envelope. Every field is a wrapper type, so unset fields stay null.
 */
public class ApiResponse<T> {
    private Integer code;
    private Integer status;
    private String message;
    private Integer subcode;
    private String submessage;
    private T data;

    /**
     * Neither constructor sets these. Only the setters fill them, so non-paged responses leave
     * them null.
     */
    private Long total;
    private Integer pageNum;
    private Integer pageSize;
    private Boolean firstPage;
    private Boolean lastPage;
    private Boolean hasPreviousPage;
    private Boolean hasNextPage;

    /**
     * A no-argument constructor plus setters lets Jackson build the envelope when reading it back.
     */
    public ApiResponse() {
    }

    public ApiResponse(Integer code, Integer status, String message, T data) {
        this.code = code;
        this.status = status;
        this.message = message;
        this.data = data;
    }

    /**
     * Chains to the four-argument constructor so the shared fields are assigned in one place, then
     * adds the subcode pair.
     */
    public ApiResponse(Integer code, Integer status, String message, Integer subcode, String submessage, T data) {
        this(code, status, message, data);
        this.subcode = subcode;
        this.submessage = submessage;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getSubcode() {
        return subcode;
    }

    public void setSubcode(Integer subcode) {
        this.subcode = subcode;
    }

    public String getSubmessage() {
        return submessage;
    }

    public void setSubmessage(String submessage) {
        this.submessage = submessage;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public Boolean getFirstPage() {
        return firstPage;
    }

    public void setFirstPage(Boolean firstPage) {
        this.firstPage = firstPage;
    }

    public Boolean getLastPage() {
        return lastPage;
    }

    public void setLastPage(Boolean lastPage) {
        this.lastPage = lastPage;
    }

    public Boolean getHasPreviousPage() {
        return hasPreviousPage;
    }

    public void setHasPreviousPage(Boolean hasPreviousPage) {
        this.hasPreviousPage = hasPreviousPage;
    }

    public Boolean getHasNextPage() {
        return hasNextPage;
    }

    public void setHasNextPage(Boolean hasNextPage) {
        this.hasNextPage = hasNextPage;
    }
}
