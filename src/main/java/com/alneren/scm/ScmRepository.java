/*
 * Wraps one git working copy whose top-level directories are Jenkins job folders, and exposes it
 * as a Jenkins model object with endpoints to diff, pull, reset, commit and delete. Every git
 * action builds a fresh JGit-backed GitClient for the folder, and the constructor reads the remote
 * url, saved auth id and branch once from the repository config into a map that later calls reuse.
 * Jenkins' own jobs directory holds symlinks (junctions on Windows) pointing into this folder:
 * linkJob and createNewJobs create them, and unlinkAllJobs turns them back into real copies. Pull
 * and commit first fetch and rebase, then call createNewJobs to register new job folders and
 * reload configs changed since the pull began. Each endpoint demands ADMINISTER and reports
 * failure as HTTP 400 with the exception message in an X-Error-Message header.
 */
package com.alneren.scm;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import hudson.Extension;
import hudson.Functions;
import hudson.model.Api;
import hudson.model.Describable;
import hudson.model.Descriptor;
import hudson.model.Job;
import hudson.model.ModelObject;
import hudson.model.User;
import hudson.os.WindowsUtil;
import hudson.plugins.git.GitException;
import hudson.remoting.VirtualChannel;
import hudson.security.ACL;
import hudson.security.AccessControlled;
import hudson.tasks.Mailer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.util.StringUtils;
import org.eclipse.jgit.util.io.DisabledOutputStream;
import org.jenkinsci.plugins.gitclient.GitClient;
import org.jenkinsci.plugins.gitclient.RepositoryCallback;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.kohsuke.stapler.verb.DELETE;
import org.kohsuke.stapler.verb.GET;
import org.kohsuke.stapler.verb.POST;

/**
 * The exported getters (name, url, branch, changes) become fields of the remote API object
 * returned by getApi.
 */
@ExportedBean
public class ScmRepository implements Describable<ScmRepository>,ModelObject,AccessControlled
{
	/**
	 * Used only by createNewJobs, which logs per-job failures instead of throwing so that one bad
	 * job does not stop the scan.
	 */
	private		static	final Logger	LOGGER
			=	Logger.getLogger(ScmRepository.class.getName())
			;

	/**
	 * Root of the working copy; its last path element is the repository name, and each child
	 * directory holding a config.xml is treated as one job.
	 */
	private final	Path		folder;
	/**
	 * Snapshot with keys "url", "auth" and "branch", filled once in the constructor and never
	 * refreshed, so getBranch keeps returning the branch checked out at construction.
	 */
	private final	Map<String, String>	properties;

	/**
	 * Order matters: credentials are set before the clone so the fetch can authenticate, the auth
	 * id is saved into the repo config so the constructor and later pulls can read it back, and
	 * the ignore file is written last; for branch "main" a local main is created from origin/main.
	 */
	public static ScmRepository create(final Path folder,final String url,final String authId,final String branch)
	throws Exception
	{
		// Throws if the folder already exists; since this is outside the try, an existing
		// directory is never removed by the cleanup below.
		Files.createDirectory(folder);
		try
		{
			final var client=getGitClient(folder);
			setCredentials(client,authId);

			//  Clone repository and checkout specified branch
			client.clone(url,"origin",false,null);
			client.checkout().branch(branch).ref("origin/"+branch).execute();

			saveAuthId(client,authId);

			//  Create default '.gitignore' file for the repository
			createGitIgnoreFile(folder);

			return new ScmRepository(folder);

		} catch(Exception x)
		{
			//  Remove the folder in case of error
			FileUtils.deleteQuietly(folder.toFile());

			// Only one level is unwrapped, and only when the cause is an Exception, so the caller
			// sees the underlying git error message.
			if(x instanceof GitException)
			{	//  Remove the wrapper exception
				var cause=x.getCause();
				if(cause instanceof Exception) x=(Exception)cause;
			}

			throw x;
		}
	}

	/**
	 * The folder must already be a git repository; the configuration values are read back through
	 * a repository callback.
	 */
	public ScmRepository(final Path folder)
	throws IOException,InterruptedException
	{
		this.folder=folder;
		this.properties=getGitClient(folder).withRepository(new RepositoryCallback<Map<String,String>>()
		{
			private static final long	serialVersionUID=1;

			public Map<String,String> invoke(final Repository repo,final VirtualChannel channel)
			throws IOException,InterruptedException
			{
				final var	properties=new HashMap<String,String>();
				// Null when the repository has no origin remote configured.
				properties.put("url",repo.getConfig().getString("remote","origin","url"));
				// Read from the custom config section written by saveAuthId; a null or empty value
				// makes setCredentials fall back to the current user's credentials.
				properties.put("auth",repo.getConfig().getString("alneren","origin","auth"));
				// JGit returns the short branch name, or the commit id when HEAD is detached.
				properties.put("branch",repo.getBranch());
				return properties;
			}
		});
	}

	@Override
	public Descriptor<ScmRepository> getDescriptor()
	{	return Jenkins.get().getDescriptorOrDie(ScmRepository.class);
	}

	public Api getApi() { return new Api(this); }
	/**
	 * Uses the instance-wide ACL, so every checkPermission(ADMINISTER) here tests global admin
	 * rights.
	 */
	public ACL getACL() { return Jenkins.get().getACL(); }
	public Jenkins getContext() { return Jenkins.get(); }

	@Override
	public String getDisplayName() { return getName(); }

	@Exported
	public String getName() { return String.valueOf(folder.getFileName()); }

	@Exported
	public String getUrl() { return properties.get("url"); }

	@Exported
	public String getBranch() { return properties.get("branch"); }

	/**
	 * Collapses working-tree changes to one entry per job (first path segment); the first status
	 * wins, so untracked is checked before modified and missing, and a job with a modified
	 * config.xml and a new untracked file is reported once as "A". Any failure yields an empty
	 * list, indistinguishable from no changes.
	 */
	@Exported
	public List<Change> getChanges()
	{
		try
		{
			final var	client=getGitClient(folder);
			return client.withRepository(new RepositoryCallback<List<Change>>()
			{
				private static final long serialVersionUID=1;

				public List<Change> invoke(final Repository repo,final VirtualChannel channel)
				throws IOException,InterruptedException
				{
					try(final var git=new Git(repo))
					{
						final var	seen   =new HashSet<String>();
						final var	changes=new ArrayList<Change>();
						final var	jenkins=Jenkins.get();
						final var	addChange=(BiConsumer<String,String>)(filename,state)->
						{
							// The first path segment names the job, e.g. "myjob/config.xml" gives
							// "myjob".
							final var	jobName=Paths.get(filename).getName(0).toString();
							if(!seen.contains(jobName))
							{
								seen.add(jobName);

								// Falls back to the folder name as display name when no Jenkins
								// job has that full name.
								final var	job=jenkins.getItemByFullName(jobName,Job.class);
								final var	change=new Change();

								change.name=jobName;
								change.displayName=job!=null?job.getDisplayName():jobName;
								change.state=state;

								changes.add(change);
							}
						};

						//  Find 'untracked','modified','missing' files in the repository
						final var	status=git.status().call();
						status.getUntracked().forEach(filename -> addChange.accept(filename,"A"));
						status.getModified().forEach(filename -> addChange.accept(filename,"M"));
						status.getMissing().forEach(filename -> addChange.accept(filename,"D"));

						//  Check whether any changes conflict with the origin changes
						if(!changes.isEmpty())
						{
							// Compares HEAD with the local origin tracking ref as of the last
							// fetch; no fetch happens here, so upstream commits not yet fetched
							// are not seen.
							final var	originChanges=getChangedJobs(repo,"HEAD","origin/"+getBranch());
							changes.forEach(change -> change.mayConflict=originChanges.contains(change.name));
						}

						return changes;
					} catch(final NoWorkTreeException|GitAPIException x)
					{
						return Collections.emptyList();
					}
				}
			});
		} catch(final IOException|InterruptedException x) { return Collections.emptyList(); }
	}

	/**
	 * Plain bean filled field by field in getChanges; state is one of "A", "M" or "D".
	 */
	@SuppressFBWarnings
	@ExportedBean
	public static class Change
	{
		@Exported
		public String	name;
		@Exported
		public String	displayName;
		@Exported
		public String	state;
		@Exported
		public boolean	mayConflict;
	}

	/**
	 * Writes a unified text diff between the HEAD tree and the working tree, limited to the given
	 * path; any failure, including missing permission, becomes a 400 with the message header.
	 */
	@GET
	public void doDiff(@QueryParameter final String path,final StaplerResponse rsp)
	throws IOException
	{
		try
		{
			checkPermission(Jenkins.ADMINISTER);

			final var	client=getGitClient(folder);
			final var	diff=client.withRepository(new RepositoryCallback<String>()
			{
				private static final long serialVersionUID=1;

				public String invoke(final Repository repo,final VirtualChannel channel)
				throws IOException,InterruptedException
				{
					//  Get the tree of the most recent commit
					final var lastCommitTree=new CanonicalTreeParser();
					// HEAD is resolved to a commit and then to its tree, which the diff uses as
					// the old side.
					try(final var reader=repo.newObjectReader();final var revWalk=new RevWalk(repo))
					{
						final ObjectId lastCommitId=repo.resolve("HEAD");
						final RevCommit lastCommit=revWalk.parseCommit(lastCommitId);
						lastCommitTree.reset(reader,lastCommit.getTree());
						revWalk.dispose();
					}

					try(final var git=new Git(repo))
					{
						//  Collect diff in the specified path
						final var	outputStream=new ByteArrayOutputStream();
						git.diff()
							.setOldTree(lastCommitTree)
							.setPathFilter(PathFilter.create(path))
							.setOutputStream(outputStream)
							.call()
							;

						// The diff bytes are decoded as UTF-8 to match the charset declared on the
						// response.
						return outputStream.toString("UTF-8");

					} catch(final GitAPIException x)
					{	throw new RuntimeException(x);
					}
				}
			});

			rsp.setContentType("text/plain;charset=UTF-8");
			rsp.getWriter().print(diff);

		} catch(final Exception x)
		{
			rsp.setHeader("X-Error-Message",x.getMessage());
			rsp.sendError(StaplerResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Fetches and rebases using the saved auth id (or the current user's credentials), then
	 * creates jobs for new folders and reloads jobs whose config changed during the pull.
	 */
	@POST
	public void doPull(final StaplerResponse rsp)
	throws Descriptor.FormException,IOException
	{
		try
		{
			checkPermission(Jenkins.ADMINISTER);

			//  Pull any changes from the origin
			final var	client=getGitClient(folder);
			setCredentials(client,properties.get("auth"));
			// The returned time is taken before the fetch, so config files rewritten by the rebase
			// have modification times at or after it.
			final var	pullTime=pullFromOrigin(client,getUrl(),getBranch());
			//  Create new jobs from the repository
			createNewJobs(pullTime);

			rsp.setStatus(StaplerResponse.SC_OK);

		} catch(final Exception x)
		{
			rsp.setHeader("X-Error-Message",x.getMessage());
			rsp.sendError(StaplerResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * An empty or null path hard-resets to the origin tracking ref, dropping local commits and
	 * tracked changes; otherwise only changed files under the path are checked out again from
	 * HEAD.
	 */
	@POST
	public void doReset(@QueryParameter final String path,final StaplerResponse rsp)
	throws Descriptor.FormException,IOException
	{
		try
		{
			checkPermission(Jenkins.ADMINISTER);

			final var	client=getGitClient(folder);
			// Captured before the reset so files it rewrites count as modified since this instant
			// in createNewJobs.
			final var	resetTime=Instant.now();
			// The callback may only throw IO or interrupt exceptions, so any git failure is
			// returned as a value and rethrown outside.
			final var	resetException=client.withRepository(new RepositoryCallback<Exception>()
				{
					private static final long serialVersionUID=1;

					public Exception invoke(final Repository repo,final VirtualChannel channel)
					throws IOException,InterruptedException
					{
						try(final var git=new Git(repo))
						{
							if(StringUtils.isEmptyOrNull(path))
							{	//  Reset all changes to the point of origin
								// getBranch is the outer instance's cached branch, so the target
								// is origin/<branch at construction>.
								final var	origin="origin/"+getBranch();
								git.reset()
									.setRef(origin)
									.setMode(ResetCommand.ResetType.HARD)
									.call()
									;
							} else
							{	//  Checkout changed files that match the path
								final var	checkout=git.checkout().setStartPoint("HEAD");
								final var	consumer=(Consumer<String>)file->
									{
										// Path.startsWith compares whole segments: path "job"
										// matches "job/config.xml" but not "jobs2/config.xml".
										if(Paths.get(file).startsWith(path)) checkout.addPath(file);
									};
								final var	status=git.status().call();
								status.getUntracked().forEach(file -> consumer.accept(file));
								status.getModified().forEach(file -> consumer.accept(file));
								status.getMissing().forEach(file -> consumer.accept(file));
								checkout.call();
							}
							return null;
						} catch(final Exception x) { return x; }
					}
				});
			if(resetException!=null) throw resetException;

			//  Create new jobs from the repository
			createNewJobs(resetTime);

			rsp.setStatus(StaplerResponse.SC_OK);

		} catch(final Exception x)
		{
			rsp.setHeader("X-Error-Message",x.getMessage());
			rsp.sendError(StaplerResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Validates the committer before any network work, then pulls and rebases, stages the selected
	 * jobs, commits, pushes the branch and updates the tracking ref; any step failing aborts the
	 * rest.
	 */
	@POST
	public void doCommit(
		@QueryParameter final String message,
		@QueryParameter final String selection,
		final StaplerResponse rsp
		) throws Descriptor.FormException,IOException
	{
		try
		{
			checkPermission(Jenkins.ADMINISTER);

			// Fails early for anonymous users or users without an email address.
			final var	committer=getCommitter();

			final var	client=getGitClient(folder);
			setCredentials(client,properties.get("auth"));

			//  Pull changes from the repository
			final var	pullTime=pullFromOrigin(client,getUrl(),getBranch());
			//  Create new jobs from the repository
			createNewJobs(pullTime);

			//  Add and remove any selected files and commit changes to the repository
			client.setCommitter(committer);
			if(selection!=null)
			{
				// selection is a JSON array of job names such as ["jobA","jobB"]; each element is
				// turned into a string and only files under those top-level folders are staged.
				addFiles(client,(Set)JSONArray.fromObject(selection).stream().map(String::valueOf).collect(Collectors.toSet()));
			}
			// Only staged index changes count; when selection is null nothing is staged here, so
			// the commit proceeds only if changes were already staged.
			if(!hasSomethingToCommit(client)) throw new Exception("Nothing to commit!");
			client.commit(message);

			//  Push the commit to the origin
			client.push().to(new URIish(getUrl())).ref(getBranch()).execute();

			//  Point the origin tracking ref at the pushed commit
			client.ref("refs/remotes/origin/"+getBranch());

			rsp.setStatus(StaplerResponse.SC_OK);

		} catch(final Exception x)
		{
			rsp.setHeader("X-Error-Message",x.getMessage());
			rsp.sendError(StaplerResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * A DELETE request to the repository's own URL behaves like the delete endpoint.
	 */
	@DELETE
	public HttpResponse doIndex(final StaplerRequest req)
	{
		return doDelete(req);
	}

	/**
	 * The repository is unregistered from the manager before its folder is removed; errors,
	 * including missing permission, become an error response carrying the exception message rather
	 * than an HTTP error status.
	 */
	@POST
	public HttpResponse doDelete(final StaplerRequest req)
	{
		try
		{
			checkPermission(Jenkins.ADMINISTER);
			ScmManager.get().deleteRepo(this);
			// Deletion failures are ignored.
			FileUtils.deleteQuietly(folder.toFile());
			return ScmApiResponse.createSuccess("..",null);

		} catch(final Exception x)
		{	return ScmApiResponse.createError(x.getMessage());
		}
	}

	/**
	 * True when a directory with that name exists directly in the repository, whether or not it
	 * holds a config.xml.
	 */
	public boolean hasJob(final String jobName)
	{
		final var	jobFolder=folder.resolve(jobName);
		return Files.isDirectory(jobFolder);
	}

	/**
	 * If the job folder's real path equals its parent's real path plus its name, it is a real
	 * directory: it is moved into the repository (which must not already have it) and a link is
	 * left behind. Otherwise it is already a link, which is replaced by one to this repository's
	 * copy, which must exist. Example: real jobs/foo moves to repo/foo and jobs/foo becomes a
	 * link.
	 */
	public void linkJob(final Path jobFolder) throws IOException,InterruptedException
	{
		final var	jobName=String.valueOf(jobFolder.getFileName());
		final var	repoJobFolder=folder.resolve(jobName);

		// toRealPath throws when the job folder does not exist.
		if(jobFolder.toRealPath().equals(jobFolder.getParent().toRealPath().resolve(jobFolder.getFileName())))
		{	//  Job is not linked with a repository
			if(Files.isDirectory(repoJobFolder)) throw new RuntimeException("Job already exists in repository");
			//  Add to repository
			Files.move(jobFolder,repoJobFolder);
		} else
		{
			if(!Files.exists(repoJobFolder)) throw new RuntimeException("Job doesn't exist in repository");
			//  Remove the existing link
			Files.delete(jobFolder);
		}

		// The original location is free at this point, because the folder was either moved away or
		// its old link deleted.
		createLink(jobFolder,repoJobFolder);
	}

	/**
	 * Replaces each Jenkins job link pointing into this repository with a real copy of the folder,
	 * so the jobs survive the repository's removal.
	 */
	public void unlinkAllJobs() throws IOException
	{
		final var	root=Jenkins.get();
		final var	rootFolder=root.getRootDir().toPath();
		final var	jobsFolder=rootFolder.resolve("jobs");

		//  Replace all job links in the specified repository with real folders
		try(final var repoJobFolders=Files.walk(folder,1))
		{
		repoJobFolders.forEach(repoJobFolder ->
		{
			// Files.walk at depth 1 also yields the repository folder itself, hence the equality
			// check.
			if(Files.isDirectory(repoJobFolder)&&!repoJobFolder.equals(folder)&&Files.exists(repoJobFolder.resolve("config.xml")))
			{	//  This is valid job folder
				final var	jobName=String.valueOf(repoJobFolder.getFileName());
				final var	jobFolder=jobsFolder.resolve(jobName);

				try
				{
					// Files.exists follows the link; equal real paths identify a link into this
					// repository, while real directories and links elsewhere are left alone.
					if(Files.exists(jobFolder)&&jobFolder.toRealPath().equals(repoJobFolder.toRealPath()))
					{
						//  Remove the existing link
						Files.delete(jobFolder);
						//  Replace the link with real folder
						FileUtils.copyDirectory(repoJobFolder.toFile(),jobFolder.toFile());
					}

				} catch(final IOException x)
				{
					final var	msg=String.format("Unable to unlink job '%s' from '%s' repository",jobName,getName());
					// Wrapped unchecked because the lambda cannot throw IOException; the first
					// failure stops the walk.
					throw new RuntimeException(msg,x);
				}
			}
		});
		}
	}

	/**
	 * A null pullTime only disables reloading; new jobs are created in any case.
	 */
	public void createNewJobs(final Instant pullTime)
	{
		final var	root=Jenkins.get();
		final var	rootFolder=root.getRootDir().toPath();
		final var	jobsFolder=rootFolder.resolve("jobs");

		try(final var repoJobFolders=Files.walk(folder,1))
		{
			//  Scan the specified repository for new or updated jobs
			repoJobFolders.forEach((repoJobFolder) ->
			{
				if(Files.isDirectory(repoJobFolder)&&!repoJobFolder.equals(folder))
				{
					final var	jobConfig=repoJobFolder.resolve("config.xml");
					if(Files.exists(jobConfig))
					{	//  This is a valid job folder
						final var	jobName=String.valueOf(repoJobFolder.getFileName());
						// Anything already present in the jobs directory, real folder or link, is
						// not recreated.
						if(!Files.exists(jobsFolder.resolve(jobName)))
						{	//  This is a new job to be created
							try(final var jobStream=Files.newInputStream(jobConfig))
							{
								// Jenkins creates the item and its own folder from the
								// repository's config.xml; that folder is then deleted and
								// replaced by a link so the job's root directory resolves into the
								// repository.
								final var	job=root.createProjectFromXML(jobName,jobStream);
								//  Remove the folder of the job that was just created
								FileUtils.deleteQuietly(job.getRootDir());
								//  Create a symlink out of the new job that links to the repository
								createLink(job.getRootDir().toPath(),repoJobFolder);

							} catch(final IOException|InterruptedException x)
							{
								final var	message=String.format("Unable to create job '%s' for '%s' repository",jobName,getName());
								LOGGER.log(Level.WARNING,message,x);
							}
						} else if(pullTime!=null)
						{
							//  This is an existing job; reload if the config has changed since the pull
							try
							{
								final var	modifiedTime=Files.getLastModifiedTime(jobConfig).toInstant();
								// The check includes equality, so a file written at the same
								// instant as pullTime still counts; a config written after the
								// pull started triggers a reload, an older one is skipped.
								if(modifiedTime.compareTo(pullTime)>=0)
								{
									final var	job=root.getItemByFullName(jobName,Job.class);
									// Jobs with no item under that full name are skipped.
									if(job!=null) job.doReload();
								}
							} catch(final IOException x)
							{
								final var	message=String.format("Failed to reload job '%s' in '%s' repository",jobName,getName());
								LOGGER.log(Level.WARNING,message,x);
							}
						}
					}
				}
			});

		} catch(final IOException x)
		{
			final var	msg=String.format("Unable to enumerate '%s' repository",getName());
			LOGGER.log(Level.WARNING,msg,x);
		}
	}

	/**
	 * Removes the job's repository folder only when its config.xml is already gone; a folder that
	 * still has a config is kept.
	 */
	public void cleanupDeletedJob(final String jobName)
	{
		final var	repoJobFolder=folder.resolve(jobName);
		if(Files.isDirectory(repoJobFolder))
		{
			final var	jobConfig=repoJobFolder.resolve("config.xml");
			if(!Files.exists(jobConfig)) FileUtils.deleteQuietly(repoJobFolder.toFile());
		}
	}

	/**
	 * A new client is built on every call, with no listener or environment, using the JGit
	 * implementation.
	 */
	private static GitClient getGitClient(final Path folder)
	throws IOException,InterruptedException
	{
		return org.jenkinsci.plugins.gitclient.Git.with(null,null).using("jgit").in(folder.toFile()).getClient();
	}

	/**
	 * An explicit id is looked up among global username/password credentials as the system user;
	 * an unknown id leaves the client without credentials. No id falls back to the current user's
	 * credentials, and none are set if those are null.
	 */
	private static void setCredentials(final GitClient client,final String authId)
	{
		if(!StringUtils.isEmptyOrNull(authId))
		{	//  Set credentials from the specified auth id
			final var	credentials=(StandardUsernamePasswordCredentials)CredentialsMatchers.firstOrNull(
				CredentialsProvider.lookupCredentialsInItemGroup(
					StandardUsernamePasswordCredentials.class,
					Jenkins.get(),
					ACL.SYSTEM2,
					Collections.emptyList()
					),
				CredentialsMatchers.withId(authId)
				)
				;
			if(credentials!=null) client.setCredentials(credentials);
		} else
		{	//  Set credentials from the current user
			final var	credentials=ScmUserProperty.credentialsForUser(User.current());
			if(credentials!=null) client.setCredentials(credentials);
		}
	}

	/**
	 * Persists the auth id to the repository's own config so that a later constructor can read it.
	 */
	private static void saveAuthId(final GitClient client,final String authId)
	throws IOException,InterruptedException
	{
		client.withRepository(new RepositoryCallback<Void>()
		{
			private static final long serialVersionUID=1;

			public Void invoke(final Repository repo,final VirtualChannel channel)
			throws IOException,InterruptedException
			{
				final var	config=repo.getConfig();
				config.setString("alneren","origin","auth",authId);
				config.save();
				return null;
			}
		});
	}

	/**
	 * Fetches only the one branch into its tracking ref and rebases local commits onto it; for
	 * branch "main" the refspec is refs/heads/main:refs/remotes/origin/main. A rebase conflict
	 * throws GitException, which the endpoints turn into a 400.
	 */
	private static Instant pullFromOrigin(final GitClient client,final String url,final String branch)
	throws GitException,InterruptedException,URISyntaxException
	{
		//  Pull any changes from the origin
		final var	pullTime=Instant.now();
		final var	upstream="origin/"+branch;
		RefSpec spec=new RefSpec("refs/heads/"+branch+":refs/remotes/"+upstream);
		client.fetch_().from(new URIish(url),Collections.singletonList(spec)).execute();
		client.rebase().setUpstream(upstream).execute();

		return pullTime;
	}

	/**
	 * Compares the index with HEAD only; unstaged edits do not count, and a status failure reports
	 * false, which doCommit turns into "Nothing to commit!".
	 */
	private static boolean hasSomethingToCommit(final GitClient client)
	throws IOException,InterruptedException
	{
		return client.withRepository(new RepositoryCallback<Boolean>()
		{
			private static final long serialVersionUID=1;

			public Boolean invoke(final Repository repo,final VirtualChannel channel)
			throws IOException,InterruptedException
			{
				try(final var git=new Git(repo))
				{
					final var	status=git.status().call();
					return !(
						status.getAdded().isEmpty()
					 && status.getChanged().isEmpty()
					 && status.getRemoved().isEmpty()
							);
				} catch(final NoWorkTreeException|GitAPIException x)
				{
					return false;
				}
			}
		});
	}

	/**
	 * Stages untracked and modified files whose first path segment is a selected job, and removes
	 * missing ones from the index; with {"a"} selected, "a/config.xml" is staged but
	 * "b/config.xml" is not.
	 */
	private static void addFiles(final GitClient client,final Set<String> selectedJobs)
	throws IOException,InterruptedException
	{
		client.withRepository(new RepositoryCallback<Void>()
		{
			private static final long serialVersionUID=1;

			public Void invoke(final Repository repo,final VirtualChannel channel)
			throws IOException,InterruptedException
			{
				try(final var git=new Git(repo))
				{
					final var	status=git.status().call();

					final var filter=(Function<Set<String>,Collection<String>>)files->
					{
						return files.stream()
							.filter(file->
								{
									final var	jobName=Paths.get(file).getName(0).toString();
									return selectedJobs.contains(jobName);
								})
							.collect(Collectors.toList())
							;
					};

					//  Add new and/or modified files to the git repo
					final var	untrackedFiles=filter.apply(status.getUntracked());
					final var	modifiedFiles=filter.apply(status.getModified());
					if(!untrackedFiles.isEmpty()||!modifiedFiles.isEmpty())
					{
						final var	addCommand=git.add();
						for(final var untrackedFile:untrackedFiles) addCommand.addFilepattern(untrackedFile);
						for(final var modifiedFile:modifiedFiles) addCommand.addFilepattern(modifiedFile);
						addCommand.call();
					}

					//  Remove from git repo
					final var	missingFiles=filter.apply(status.getMissing());
					if(!missingFiles.isEmpty())
					{	//  Remove only items from the git index and not from the working tree
						final var	rmCommand=git.rm();
						rmCommand.setCached(true);
						for(final var	missingFile:missingFiles) rmCommand.addFilepattern(missingFile);
						rmCommand.call();
					}
				} catch(final NoWorkTreeException|GitAPIException x) { throw new IOException(x.getMessage(),x); }

				return null;
			}
		});
	}

	/**
	 * Diffs the trees of two revisions and maps each changed path to its top-level job folder;
	 * adds contribute only the new path, deletes only the old, and other change types both.
	 */
	private static Set<String> getChangedJobs(final Repository repo,final String rev1,final String rev2)
	throws IOException
	{
		final var	tree1=new CanonicalTreeParser();
		final var	tree2=new CanonicalTreeParser();
		try(final var reader=repo.newObjectReader();final var revWalk=new RevWalk(repo))
		{
			final ObjectId id1=repo.resolve(rev1);
			final RevCommit	commit1=revWalk.parseCommit(id1);
			tree1.reset(reader,commit1.getTree());

			final ObjectId id2=repo.resolve(rev2);
			final RevCommit	commit2=revWalk.parseCommit(id2);
			tree2.reset(reader,commit2.getTree());

			revWalk.dispose();
		}

		final var	changedJobs=new HashSet<String>();
		final var	addJob=(Consumer<String>)filename->
			{
				final var	jobName=Paths.get(filename).getName(0).toString();
				changedJobs.add(jobName);
			};

		// Output goes to a disabled stream because only the diff entries are needed, not the text.
		try(final var diffFormatter=new DiffFormatter(DisabledOutputStream.INSTANCE))
		{
			diffFormatter.setRepository(repo);
			for(final var entry:diffFormatter.scan(tree1,tree2))
			{
				if(entry.getChangeType()!=DiffEntry.ChangeType.ADD) addJob.accept(entry.getOldPath());
				if(entry.getChangeType()!=DiffEntry.ChangeType.DELETE) addJob.accept(entry.getNewPath());
			}
		}

		return changedJobs;
	}

	/**
	 * The commit identity is the current user's display name and the email from the mail user
	 * property.
	 */
	private static PersonIdent getCommitter() throws Exception
	{
		final var	committer=User.current();

		if(committer==null) throw new Exception("Anonymous users can't commit");

		final var	committerEmail=committer.getProperty(Mailer.UserProperty.class);
		if(committerEmail==null||StringUtils.isEmptyOrNull(committerEmail.getAddress()))
		{
			throw new Exception("You must set an email address before you can commit");
		}

		return new PersonIdent(committer.getDisplayName(),committerEmail.getAddress());
	}

	/**
	 * The link path must not exist yet; on Windows a directory junction is created instead of a
	 * symbolic link.
	 */
	private static void createLink(final Path link,final Path target)
	throws IOException,InterruptedException
	{
		if(Functions.isWindows())
		{
			WindowsUtil.createJunction(link.toFile(),target.toFile());
		} else
		{
			Files.createSymbolicLink(link,target);
		}
	}

	/**
	 * An existing file, for example one from the cloned branch, is kept. The patterns have no
	 * slash, so every job's nextBuildNumber file is ignored at any depth, along with the ignore
	 * file itself.
	 */
	private static void createGitIgnoreFile(final Path repositoryFolder)
	throws IOException
	{
		//  Create '.gitignore' file for the repository if it doesn't exist
		final var	ignorePath=repositoryFolder.resolve(".gitignore");
		if(!Files.exists(ignorePath))
		{
			final var	ignorePatterns="nextBuildNumber\n.gitignore\n";
			Files.write(ignorePath,ignorePatterns.getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Registered as an extension so that the descriptor lookup in getDescriptor finds it.
	 */
	@Extension
	public static class RepositoryDescriptor extends Descriptor<ScmRepository>
	{}
}
