/*
 * Anti-closes (reopens) periods of the selected account books inside the operation transaction.
 * For each book the periods come from the JSON list in option mul_select_period or, when that is
 * blank, from the book's current period, and singlePeriodAntiClose runs on each. It checks the
 * period, then either saves a gl_openedperiod row (reopen mode, option is_open_period) or moves
 * the book's curperiod back and clears reciprocal init flags. Failures collect in errorMsg, and
 * option variables carry period data to addBatchLog. Only books with some success stay as the
 * operation's data entities, and any failure marks the result unsuccessful.
 */
package kd.fi.gl.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.gl.accountref.utils.BalanceTransferUtils;
import kd.fi.gl.closeperiod.ClosePeriodUtils;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.SpecialPermItemHelper;

public class AntiClosePeriodOp extends AbstractOperationServicePlugIn {
    private static final String IS_OPEN_PERIOD = "is_open_period";
    private static final String DELIMITER = "\n";
    /**
     * Books with at least one successful period; rebuilt on every call and used at the end to
     * replace the operation's data entities.
     */
    private List<DynamicObject> successBooks;
    /**
     * Formatted failure texts from all books in call order; addBatchLog takes the latest entry as
     * the reason for a failed book, and all entries are joined into one fatal error.
     */
    private List<String> errorMsg;
    private static final Log LOG = LogFactory.getLog(AntiClosePeriodOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        final DynamicObject[] books = e.getDataEntities();

        // 这个对象是根据表单上动态属性的，如果没有动态属性，这个值不存在
        // 重反结期间也当作是指定期间
        String selectedPeriodsStrOnOption = this.getOption().getVariableValue("mul_select_period", "");

        // Only the text true, in any letter case, turns on reopen mode; a missing option defaults
        // to false.
        boolean isOpenPeriod = Boolean.TRUE.toString()
                .equalsIgnoreCase(this.getOption()
                        .getVariableValue(IS_OPEN_PERIOD, Boolean.FALSE.toString()));

        successBooks = new ArrayList(books.length);
        errorMsg = new ArrayList(books.length);

        for (int i = 0; i < books.length; i++) {
            DynamicObject singleBook = books[i];
            // 有序
            List<Long> periodsToAntiClose = new LinkedList<>();
            // Without a selection the book's own current period is the single target.
            if (StringUtils.isBlank(selectedPeriodsStrOnOption)) {
                periodsToAntiClose.add(singleBook.getLong("curperiod"));
            } else {
                // Each element is turned into a Long through its string form, so numbers and
                // numeric strings both work, for example ["1001", 1002] gives 1001 and 1002, kept
                // in list order.
                List<Long> mulSelectPeriodIds = (List<Long>) SerializationUtils.fromJsonString(selectedPeriodsStrOnOption, List.class);
                for (Object mulSelectPeriodId : mulSelectPeriodIds) {
                    periodsToAntiClose.add(Long.valueOf(mulSelectPeriodId.toString()));
                }
            }

            // Clear the log values of the previous book so addBatchLog does not report its periods
            // when this book fails before they are set.
            this.operateOption.setVariableValue("curPeriodId", "");
            this.operateOption.setVariableValue("realPeriodId", "");
            this.operateOption.setVariableValue("bookTypeName", "");
            // 开始按照每一个指定期间进行反结账/重反结账
            Boolean isAnyOperateSuccess = periodsToAntiClose.stream().map(
                    unrealPeriod -> this.singlePeriodAntiClose(singleBook, unrealPeriod, isOpenPeriod))
                    .reduce(Boolean.FALSE, (a, b) -> a || b);

            if (isAnyOperateSuccess) {
                this.addSuccessBook(singleBook);
            }

            // A log entry is written for every book, successful or not.
            addBatchLog(singleBook, isAnyOperateSuccess);
        }
        // Any failure, even for a book that also had a success, makes the whole result
        // unsuccessful, with all messages joined by line breaks into a single fatal error.
        if (!this.errorMsg.isEmpty()) {
            this.operationResult.setSuccess(false);

            final OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(String.join("\n", this.errorMsg));
            errorInfo.setErrorLevel(ErrorLevel.FatalError.name());
            this.operationResult.addErrorInfo(errorInfo);
        }
        // Later stages of the operation receive only the books that had a success.
        e.setDataEntities(this.successBooks.toArray(new DynamicObject[0]));
    }

    /**
     * 有些时候反结账只能指定某一个人操作,需要过滤掉指定反结账人可以操作的账簿
     *
     * @param orgId 组织id
     * @param bookId 账簿id
     * @param truePeriodId 期间id
     * @return false 反结账人不是结账人
     */
    private boolean checkValidityOfReperiodClose(long orgId, long bookId, Long truePeriodId) {
        // With no filtering required, any user may anti-close.
        if (!this.isThereAnyNeedToFilter()){
            return true;
        }
        Long curUser = UserServiceHelper.getCurrentUserId();

        Long periodUser = getUserByAntiClosePeriod(orgId, truePeriodId, bookId);

        // An unknown or zero closing user also passes; otherwise the current user must be the one
        // who closed the period.
        return periodUser == null || periodUser == 0 || periodUser.equals(curUser);
    }

    private Long getUserByAntiClosePeriod(long orgID, Long truePeriodId, Long bookID) {

        final QFilter orgFilter = new QFilter("company", "=", orgID);
        final QFilter bookFilter = new QFilter("accountbooks", "=", bookID.toString());
        final QFilter periodFilter = new QFilter("period", "=", truePeriodId);
        // Matches close-state rows under either of the two subsystem form numbers; the book id is
        // compared as a string.
        final QFilter bizAppFilter = new QFilter("subsysformnum", "in", new String[] { "gl_accountbook", "bd_accountbooks" });

        final DynamicObject closeStateObject = QueryServiceHelper.queryOne("gl_closestate", "company, period, closestate, closeuser",
                new QFilter[] {orgFilter.and(bookFilter).and(periodFilter).and(bizAppFilter)});
        // With no matching close-state row the closing user is treated as unknown.
        if (null == closeStateObject) {
            return null;
        }

        final String successState = "1";
        final String failState = "2";
        final String defaultState = "0";

        String state = closeStateObject.getString("closestate");
        // Only state 1 (closed successfully) yields the closing user; states 0, 2 and any other
        // value give null, which the caller accepts.
        switch (state) {
            case defaultState:
            case failState:
                return null;
            case successState:
                return closeStateObject.getLong("closeuser");
            default:
                return null;
        }
    }

    private boolean isThereAnyNeedToFilter() {
        String id = "";
        // With no active special-permission controller no filtering applies; otherwise filtering
        // is needed only when the current user lacks that permission item.
        DynamicObject antiClosePeriod = SpecialPermItemHelper.getInstance().getActivePermController(null, null);
        if (antiClosePeriod == null){
            return false;
        }
        id = antiClosePeriod.getString("id");
        Long curUserID = UserServiceHelper.getCurrentUserId();
        return !SpecialPermItemHelper.getInstance().checkUserHasTheSpecialPermItem(curUserID, id);
    }

    /**
     * 对单个账簿的某一个期间进行反结账/重反结账
     */
    private boolean singlePeriodAntiClose(DynamicObject singleBook, Long selectPeriodId, boolean isOpenPeriod) {
        Long orgId = singleBook.getLong("org.id");
        Long bookTypeId = singleBook.getLong("bookstype");
        // 指定期间有可能需要转换为自身期间
        long realPeriodId = ClosePeriodUtils.getSelfPeriodIdByPeriodId(selectPeriodId, bookTypeId, orgId);
        // A result of 0 or less means the selected period has no counterpart for this organization
        // and book type.
        if (realPeriodId <= 0) {
            addErrorMsg(orgId, selectPeriodId, ResManager.loadKDString("期间不存在", "AntiClosePeriodOp_0", "fi-gl-opplugin", new Object[0]));
            return false;
        }

        final QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "=", orgId);
        qfBuilder.add("bookstype", "=", bookTypeId);
        // The book is reloaded by organization and book type, and the current and start periods
        // below come from this load.
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", qfBuilder.toArray());
        if (null == book) {
            addErrorMsg(orgId, selectPeriodId, ResManager.loadKDString("账簿不存在", "AntiClosePeriodOp_1", "fi-gl-opplugin", new Object[0]));
            return false;
        }
        long startPeriodId = book.getLong(AccountBook.id_("startperiod"));
        long curPeriodId = book.getLong(AccountBook.id_("curperiod"));
        // 填充日志时需要的数据
        int compareToCurPeriod = ClosePeriodUtils.comparePeriod(realPeriodId, curPeriodId);
        // Stored before the checks below, so the batch log shows these periods even when a later
        // check fails; with several periods the last one reaching this point wins.
        this.operateOption.setVariableValue("curPeriodId", curPeriodId + "");
        this.operateOption.setVariableValue("realPeriodId", realPeriodId + "");
        this.operateOption.setVariableValue("bookTypeName", book.getDynamicObject("bookstype").getString("name"));

        // The selected period must be earlier than the current one: a later period reports the
        // current period's name, an equal one needs no action.
        if (compareToCurPeriod > 0) {
            DynamicObject curPeriodDyn =
                    BusinessDataServiceHelper.loadSingleFromCache("bd_period", "name", new QFilter("id", "=", curPeriodId)
                            .toArray());
            String curPeriodName = curPeriodDyn == null ? "" : curPeriodDyn.getString("name");
            addErrorMsg(orgId, realPeriodId, String.format(ResManager.loadKDString("当前期间为%s", "AntiClosePeriodOp_2", "fi-gl-opplugin", new Object[0]), curPeriodName));
            return false;
        } else if (compareToCurPeriod == 0) {
            addErrorMsg(orgId, realPeriodId, ResManager.loadKDString("反结期间为当前期间，不需要反月结", "AntiClosePeriodOp_3", "fi-gl-opplugin", new Object[0]));
            return false;
        } else if (ClosePeriodUtils.isHistoryOpenedPeriod(orgId, bookTypeId, realPeriodId)) {
            addErrorMsg(orgId, realPeriodId, ResManager.loadKDString("该期间已经反月结", "AntiClosePeriodOp_5", "fi-gl-opplugin", new Object[0]));
            return false;
        } else if (!checkValidityOfReperiodClose(orgId, book.getLong("id"), realPeriodId)) {
            addErrorMsg(orgId, realPeriodId, ResManager.loadKDString("反结账人和结账人不是同一个人。", "AntiClosePeriodOp_6", "fi-gl-opplugin",
                    new Object[0]));
            return false;
        } else if (checkReport(book, realPeriodId)) {
            addErrorMsg(orgId, realPeriodId, ResManager.loadKDString("反结账期间中存在报表已经上报，不能反结账。", "AntiClosePeriodOp_7",
                    "fi-gl-opplugin", new Object[0]));
            return false;
        } else {
            // 重反结账
            if (isOpenPeriod) {
                // Reopen mode only records the period as opened and leaves curperiod untouched.
                return updateOpenedPeriodList(orgId, bookTypeId, realPeriodId);
            }

            //反结账，早于初始化期间时反结到初始化期间
            if (ClosePeriodUtils.comparePeriod(realPeriodId, startPeriodId) < 0) {
                return updateCurperiod(orgId, bookTypeId, startPeriodId);
            } else {
                return updateCurperiod(orgId, bookTypeId, realPeriodId);
            }
        }
    }

    private boolean checkReport(DynamicObject book, long realPeriodId){
        // Only books of the main book type are checked; other books, and periods that cannot be
        // loaded, count as not reported.
        if (!AccountBooksType.MAIN_BOOK.getValue().equals(book.getString("bookstype.accounttype"))) {
            return false;
        }
        String orgNum = book.getString("org.number");
        String bookTypeNum = book.getString("bookstype.number");
        // 反结账期间
        final DynamicObject periodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period", String.join(",", "periodyear",
                "begindate"), new QFilter("id", "=", realPeriodId).toArray());
        if (Objects.isNull(periodDyn)) {
            return false;
        }
        LOG.info("invoke bcm service, orgNum={}, bookTypeNum={}, periodYear={}, beginDate={}", orgNum, bookTypeNum,
                periodDyn.getString("periodyear"), periodDyn.getDate("begindate"));
        // The reporting service is called with org number, book type number, period year and
        // period begin date, and its Boolean answer is returned as is.
        return (Boolean)DispatchServiceHelper.invokeBizService("fi", "bcm", "ReportToVoucherMsService", "isAuditted",
                new Object[]{orgNum, bookTypeNum, periodDyn.getString("periodyear"), periodDyn.getDate("begindate")});
    }

    private void addErrorMsg(Long orgId, Long periodId, String errorMsg) {
        // Names that cannot be loaded become empty text so the message is still built; it reads
        // organization, period, then the given reason.
        final DynamicObject orgDyn =
                BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", new QFilter("id", "=", orgId).toArray());
        String orgName = orgDyn == null ? "" : orgDyn.getString("name");
        final DynamicObject periodDyn =
                BusinessDataServiceHelper.loadSingleFromCache("bd_period", "name", new QFilter("id", "=", periodId).toArray());
        String periodName = periodDyn == null ? "" : periodDyn.getString("name");
        String format = ResManager.loadKDString("组织%1$s期间%2$s反结账失败：%3$s", "AntiClosePeriodOp_8", "fi-gl-opplugin", new Object[0]);
        this.errorMsg.add(String.format(format, orgName, periodName, errorMsg));
    }

    private void addSuccessBook(DynamicObject book) {
        this.successBooks.add(book);
    }

    private boolean updateOpenedPeriodList(Long orgId, Long booktypeId, Long periodId) {
        // Runs in its own transaction handle from TX.requiresNew; on any exception the handle is
        // marked for rollback, the reason is recorded and the exception is rethrown to the caller.
        try (final TXHandle handle = TX.requiresNew()) {
            try {
                DynamicObject openedPeriod = BusinessDataServiceHelper.newDynamicObject("gl_openedperiod");
                openedPeriod.set("org", orgId);
                openedPeriod.set("booktype", booktypeId);
                openedPeriod.set("period", periodId);

                Object[] save = SaveServiceHelper.save(new DynamicObject[]{openedPeriod});
                // Success means exactly one object was saved.
                return save.length == 1;
            } catch (final Exception ex) {
                handle.markRollback();
                this.addErrorMsg(orgId, periodId, ex.getMessage());
                throw ex;
            }
        }
    }

    private boolean updateCurperiod(Long orgId, Long booktypeId, Long periodId) {
        try (final TXHandle handle = TX.requiresNew()) {
            try {
                final QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("org", "=", orgId);
                qfBuilder.add("bookstype", "=", booktypeId);
                // Only id and accounttable are loaded here, for the existence check and the
                // versioning filter.
                DynamicObject glAccountBook = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "id,accounttable", qfBuilder.toArray());
                if (glAccountBook == null) {
                    addErrorMsg(orgId, periodId, ResManager.loadKDString("账簿不存在", "AntiClosePeriodOp_1", "fi-gl-opplugin", new Object[0]));
                    return false;
                }
                // 检查新科目表是否存在
                boolean existAccTblVersion = BalanceTransferUtils.isAccountTableVersion(orgId, booktypeId);
                // When account-table versions exist, a reciprocal init state of another account
                // table that ends initialization after the target period blocks the move.
                if (existAccTblVersion){
                    // 如果其他科目表的往来科目初始化期间晚于指定反结账期间, 禁止反结账
                    QFilter orgFilter = new QFilter("org", "=", orgId);
                    QFilter bookTypeFilter = new QFilter("booktype", "=", booktypeId);
                    QFilter acctTblFilter = new QFilter("accounttable", "!=", glAccountBook.get("accounttable_id"));
                    QFilter periodFilter = new QFilter("endinitperiod", ">", periodId);

                    boolean exsitFutureAccheckInit = QueryServiceHelper.exists("gl_reci_init_state", new QFilter[]{orgFilter, bookTypeFilter, acctTblFilter, periodFilter});
                    if (exsitFutureAccheckInit){
                        addErrorMsg(orgId, periodId, ResManager.loadKDString("账簿进行过科目表版本化，不能进行反初始化往来科目", "AntiClosePeriodOp_9", "fi-gl-opplugin", new Object[0]));
                        return false;
                    }
                }

                MainEntityType type = EntityMetadataCache.getDataEntityType("gl_accountbook");
                // The full book is loaded by primary key, then curperiod is changed and written
                // back through BusinessDataWriter.
                DynamicObject accountBookDO = (DynamicObject) BusinessDataServiceHelper.loadSingle(glAccountBook.getPkValue(), type);
                accountBookDO.set("curperiod", periodId);
                Object[] save = BusinessDataWriter.save(type, new DynamicObject[]{accountBookDO});

                // 反初始化往来科目
                antiAccheckAccountEndInit(orgId, booktypeId, periodId);
                return save.length == 1;
            } catch (final Exception ex) {
                handle.markRollback();
                this.addErrorMsg(orgId, periodId, ex.getMessage());
                throw ex;
            }
        }
    }

    /**
     * Resets the end-of-initialization flag of every reciprocal init state whose end period is
     * after periodId, stamping all of them with the current request user and one shared time; with
     * no match an empty array is saved.
     */
    public void antiAccheckAccountEndInit(Long orgId, Long bookTypeId, Long periodId) {

        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter bookTypeFilter = new QFilter("booktype", "=", bookTypeId);
        QFilter periodFilter = new QFilter("endinitperiod", ">", periodId);

        DynamicObject[] reciprocalInitStates = BusinessDataServiceHelper.load("gl_reci_init_state",
                "id, account, isendinit, modifier,modifydate", new QFilter[]{orgFilter, bookTypeFilter, periodFilter});
        Date now = TimeServiceHelper.now();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        for (final DynamicObject reciprocalInitState : reciprocalInitStates) {
            reciprocalInitState.set("isendinit", false);
            reciprocalInitState.set("modifier", userId);
            reciprocalInitState.set("modifydate", now);
        }
        SaveServiceHelper.save(reciprocalInitStates);
    }

    private void addBatchLog(DynamicObject singleBook, boolean result) {
        String curperiodNum = "";
        String previousPeriodNum = "";
        String bookTypeName = operateOption.getVariableValue("bookTypeName");
        Long orgId = singleBook.getLong("org.id");

        // The period ids are set in the operate option by singlePeriodAntiClose, when it gets that far.
        String curPeriodIdStr = operateOption.getVariableValue("curPeriodId", "");
        String realPeriodIdStr = operateOption.getVariableValue("realPeriodId", "");
        // Both values are set together by singlePeriodAntiClose, so they are blank only when no
        // period of this book reached that point, and then the period numbers stay empty.
        if (!StringUtils.isBlank(curPeriodIdStr) && !StringUtils.isBlank(realPeriodIdStr)) {
            DynamicObject curperiodDyn = ClosePeriodUtils.getPeriod(Long.parseLong(curPeriodIdStr), "number");
            DynamicObject previousPeriodDyn = ClosePeriodUtils.getPeriod(Long.parseLong(realPeriodIdStr), "number");

            curperiodNum = curperiodDyn.getString("number");
            previousPeriodNum = previousPeriodDyn.getString("number");
        }

        String logText = "";
        // The success text shows the current period before the operation and realPeriodId after
        // it.
        if (result) {
            logText = String.format(ResManager.loadKDString("反结账成功，%1$s: 操作前期间: %2$s，操作后期间: %3$s", "AntiClosePeriodOpBatchLogSuccess", "fi-gl-opplugin", new Object[0]), bookTypeName,
                    curperiodNum, previousPeriodNum);
        } else {
            // A failure uses the most recent entry in errorMsg as its reason.
            logText = String.format(ResManager.loadKDString("反结账失败，%1$s: %2$s", "AntiClosePeriodOpBatchLogFail", "fi-gl-opplugin", new Object[0]),
                    bookTypeName, errorMsg.get(errorMsg.size() - 1));
        }

        ClosePeriodUtils.addBatchLog(logText,
                ResManager.loadKDString("反结账", "AntiClosePeriodOp", "fi-gl-opplugin", new Object[0]), orgId);
    }
}
