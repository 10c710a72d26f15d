/*
 * Pages through the notifications resource, stores each notification not yet in the local
 * database, and returns only the new ones. Each page is requested with after set to the id of the
 * newest notification seen so far. Paging continues while the response root reports its data as
 * truncated. Each page's result is published before the next request, so the returned result holds
 * only the last page. A non-OK code or a parse failure ends paging with a result holding the
 * exception.
 */
package com.oblato.mytruck.longrangeservice.requests;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.oblato.mytruck.longrangeservice.ILongRangeResult;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest;
import com.oblato.mytruck.longrangeservice.LongRangeHttpRequest.HttpCode;
import com.oblato.mytruck.longrangeservice.LongRangeRequest;
import com.oblato.mytruck.longrangeservice.LongRangeResult;
import com.oblato.mytruck.longrangeservice.MalformedResponseException;
import com.oblato.mytruck.longrangeservice.UnexpectedHttpCodeException;
import com.oblato.mytruck.longrangeservice.models.Notification;
import com.oblato.mytruck.longrangeservice.models.Notifications;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NotificationsRequest extends LongRangeRequest<Notifications> {
    private String mAfterNotificationId;

    public NotificationsRequest(String afterNotificationId) {
        super();
        mAfterNotificationId = afterNotificationId;
    }

    public String getAfterNotificationId() {
        return mAfterNotificationId;
    }

    @Override
    public ILongRangeResult<Notifications> performRequest() throws Exception {
        Map<String, Object> params = new HashMap<>();
        // The local cursor advances per page while the field keeps the caller's starting point, so
        // re-running the request starts from the same place.
        String afterNotificationId = mAfterNotificationId;
        RuntimeExceptionDao<Notification, String> notificationDao = getService().getDatabaseHelper()
                .getNotificationDao();
        boolean shouldContinue = true;
        LongRangeResult<Notifications> result = null;
        while (shouldContinue) {
            // The previous page is published before the next request, without any delay, so
            // callers receive new notifications page by page.
            if (result != null) {
                publishResultUpdate(result);
                if (isCancelled()) {
                    break;
                }
            }
            // A null cursor requests the first page; remove clears an after value left over from
            // an earlier pass.
            if (afterNotificationId != null) {
                params.put("after", afterNotificationId);
            } else {
                params.remove("after");
            }
            LongRangeHttpRequest request = getService().getLongRangeHttpRequestFactory()
                    .getRequest("notifications", params);
            HttpCode httpCode = request.httpCode();
            if (isCancelled()) {
                break;
            }
            if (httpCode != HttpCode.OK) {
                result = new LongRangeResult<>(null, request,
                        new UnexpectedHttpCodeException(getService(), HttpCode.OK.code, httpCode.code));
                shouldContinue = false;
            } else {
                try {
                    Notifications notificationsBatch = request.parseObject(Notifications.class);
                    Notifications notifications = new Notifications();
                    // The cursor moves to the id with the largest created time. For example, times
                    // 300, 500 and 400 leave it at the id of the 500 entry. If no time exceeds 0,
                    // the cursor keeps its previous value.
                    long latestTime = 0;
                    for (Notification notification : notificationsBatch) {
                        long notificationTime = notification.getCreatedTime();
                        if (notificationTime > latestTime) {
                            afterNotificationId = notification.getNotificationId();
                            latestTime = notificationTime;
                        }
                        // Notifications already stored are neither re-inserted nor included in the
                        // result, though they still advance the cursor above.
                        Notification existingNotification = notificationDao.queryForId(notification.getNotificationId());
                        if (existingNotification == null) {
                            // A new row is stamped with the current insertion time and marked
                            // unread. A missing priority is stored as UNKNOWN.
                            notification.setInsertedTime(new Date().getTime());
                            notification.setRead(false);
                            if (notification.getPriority() == null) {
                                notification.setPriority(Notification.Priority.UNKNOWN);
                            }
                            notificationDao.create(notification);
                            notifications.add(notification);
                        }
                    }
                    result = new LongRangeResult<>(notifications, request, null);
                    // The truncated flag in the response root is the only thing that decides
                    // whether another page is requested.
                    shouldContinue = request.getRoot().getData().isTruncated();
                } catch (MalformedResponseException e) {
                    result = new LongRangeResult<>(null, request, e);
                    break;
                }
            }
        }
        return result;
    }
}
